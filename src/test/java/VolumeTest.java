/*
 * Logs alice in, opens the Volume control from Listen, sets the gauge to 4 and presses Set, which
 * returns to the contact list. It then opens the control again and checks that the gauge shows 4.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

public class VolumeTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** The level set on the gauge is kept: Listen shows it again. */
    @Test
    public void setLevelIsShownAgain() {
        connect("vol", Steps.ALICE, "alice123", null);
        waitFor("Contact list of");
        press("Listen");
        waitFor("Volume control");
        ((Gauge) item("Set current volume")).setValue(4);
        press("Set");
        waitFor("Contact list of");
        press("Listen");
        waitFor("Volume control");
        assertEquals(4, ((Gauge) item("Set current volume")).getValue());
    }
}
