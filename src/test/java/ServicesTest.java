/*
 * Ticking Online Translator in Services Edit adds a Translate command to the contact list of the
 * Alice profile. translate waits for the contact list and reads the labels of its commands. The
 * last check comes after leaving to Profiles and coming back, which shows the setting is stored
 * and not just held by the screen.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ServicesTest {

    static boolean translate() {
        return Arrays.asList(commandLabels(waitFor("Contact list of alice"))).contains("Translate");
    }

    @Test
    public void translatorSavedAndOffered() {
        start();
        connect("Alice", "alice@im-domain.example", "alice123", null);
        // Before the service is ticked, the contact list offers no Translate command.
        assertFalse(translate());
        press("Back");
        ((List) waitFor("Profiles")).setSelectedIndex(1, true);
        press("Services");
        waitFor("Services Edit");
        check("Online Translator", true);
        press("Save");
        select(indexOf((List) waitFor("Profiles"), "Alice"));
        assertTrue(translate());
        press("Back"); // the menu is built again from the record store
        select(indexOf((List) waitFor("Profiles"), "Alice"));
        assertTrue(translate());
    }
}
