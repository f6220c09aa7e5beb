/*
 * Connects a profile with only the location service ticked, opens My Status, and checks that its
 * status field includes the loopback address.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocationTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Show my Location: the status carries the address the web stand-in saw. */
    @Test
    public void statusShowsMyAddress() throws Exception {
        Steps.connectWith("Show my Location");
        press("My Status");
        waitFor("My Status");
        String status = ((TextField) item("Status")).getString();
        // Passing the status text as the message shows the field's actual contents if the check
        // fails.
        assertTrue(status, status.contains(" From 127.0.0.1"));
    }
}
