/*
 * Walks the Profiles menu. Using Edit Profile on entry 0 creates a new profile at index 1, and
 * using it on index 1 changes that profile in place. After a session the menu is a new List object
 * that still holds the saved profile.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ProfileTest {

    @Test
    public void profileMadeEditedAndKept() {
        start();
        List menu = (List) waitFor("Profiles");
        // With entry 0 selected, Edit Profile creates a profile instead of editing one.
        menu.setSelectedIndex(0, true);
        press("Edit Profile");
        waitFor("Profile Edit");
        type("Profile name", "Home");
        type("ID", "nobody");
        press("Save");
        menu = (List) waitFor("Profiles");
        assertEquals(1, indexOf(menu, "Home"));
        menu.setSelectedIndex(1, true);
        press("Edit Profile");
        waitFor("Profile Edit");
        assertEquals("nobody", ((TextField) item("ID")).getString());
        type("Profile name", "Work");
        press("Save");
        menu = (List) waitFor("Profiles");
        // Still two entries: renaming did not add another profile.
        assertEquals(2, menu.size());
        assertEquals("Work", menu.getString(1));
        select(1); // no '@' in the ID: the session stops at once
        waitFor("Connection Log");
        press("Close Session");
        List rebuilt = (List) waitFor("Profiles");
        // Closing the session builds a fresh Profiles list, so its entries are read back from
        // storage rather than kept on the old object.
        assertNotSame(menu, rebuilt);
        assertEquals(2, rebuilt.size());
        assertEquals("Work", rebuilt.getString(1));
    }
}
