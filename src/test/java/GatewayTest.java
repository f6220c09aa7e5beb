/*
 * Drives the MSN gateway through the full UI: each connect logs alice in with the MSN fields
 * ticked and filled, and Steps reads the connection log and the registrations file. Three sessions
 * run in turn: one registers and then unregisters, one uses a refused password and one leaves the
 * credentials empty. Each session ends with closeSession, so the next connect starts from the
 * Profiles menu.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

public class GatewayTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /**
     * Close Session is pressed on the log form whatever screen is showing, and waiting for
     * Profiles makes sure the session is over before the next connect.
     */
    private static void closeSession() throws Exception {
        press(Steps.logForm(), "Close Session");
        waitFor("Profiles");
    }

    /** MSN registered at login and removed on close; the transport's errors reach the user. */
    @Test
    public void registerUnregisterAndErrors() throws Exception {
        // The line expected in registrations.txt: the transport host, then the MSN user and
        // password.
        String reg = "msn.im-domain.example alice.live pw1";
        connect("msn", Steps.ALICE, "alice123",
                new String[] { "+MSN", "MSN username", "alice.live", "MSN password", "pw1" });
        assertTrue(Steps.log().contains("Init Connection to Windows Live Messenger server"));
        assertTrue(Steps.data("registrations.txt").contains(reg));
        waitFor("Contact list of");
        closeSession();
        // Removal happens after the session closes, so the file is polled for up to 15 s rather
        // than checked once.
        Steps.until("MSN registration removed", () -> !Steps.data("registrations.txt").contains(reg));

        connect("wrong", Steps.ALICE, "alice123",
                new String[] { "+MSN", "MSN username", "alice.live", "MSN password", "wrong" });
        // The password "wrong" is refused, and that refusal reaches the user as an alert titled
        // Login Error.
        assertEquals("Login Error", waitFor("MSN login failed for alice.live").getTitle());
        closeSession();

        connect("empty", Steps.ALICE, "alice123", new String[] { "+MSN" });
        assertTrue(Steps.log().contains("Please enter your MSN username and password."));
        closeSession();
    }
}
