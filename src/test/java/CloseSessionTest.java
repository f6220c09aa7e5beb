/*
 * Logs Alice in while Bob watches, presses Close Session on the connection log, and checks that
 * Profiles returns and that Bob sees her go unavailable.
 */
import static javax.microedition.lcdui.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CloseSessionTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Close Session on the connection log: the main menu, and alice goes offline. */
    @Test
    public void closeSessionDisconnects() throws Exception {
        XmppPeer bob = new XmppPeer("127.0.0.1", 5222, "im-domain.example", "bob", "bob123");
        connect("close", Steps.ALICE, "alice123", null);
        waitFor("Contact list of");
        bob.expect("<presence from='" + Steps.ALICE);
        // Close Session is pressed on the log form itself, not on the contact list that is
        // showing.
        press(Steps.logForm(), "Close Session");
        waitFor("Profiles");
        bob.expect("type='unavailable' from='" + Steps.ALICE);
    }
}
