/*
 * Logs Alice in under the profile "back" while Bob watches her presence, presses Back, and checks
 * that Bob sees her go unavailable and that the status log gained a line naming her.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BackTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Back posts the session stats, closes the connection and shows the profiles. */
    @Test
    public void backLogsStatsAndDisconnects() throws Exception {
        XmppPeer bob = new XmppPeer("127.0.0.1", 5222, "im-domain.example", "bob", "bob123");
        connect("back", Steps.ALICE, "alice123", null);
        waitFor("Contact list of");
        bob.expect("<presence from='" + Steps.ALICE);
        // The log's length is taken first, so only text written after Back is searched.
        int before = Steps.data("status.log").length();
        press("Back");
        waitFor("Profiles");
        bob.expect("type='unavailable' from='" + Steps.ALICE);
        assertTrue(Steps.data("status.log").substring(before).contains(Steps.ALICE));
    }
}
