/*
 * Connects Alice's profile with Facebook details while a Facebook friend watches, closes the
 * session, and presses Exit on Profiles. It then waits for the emulator's own list screen and
 * checks that the friend sees Fay go unavailable.
 */
import static javax.microedition.lcdui.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Exit ends the MIDlet (the emulator's launcher shows) and closes the connections left open. */
    @Test
    public void exitClosesAndEnds() throws Exception {
        XmppPeer friend = new XmppPeer("127.0.0.1", 5222, "chat.facebook.com", "fbfriend", "friend123");
        // The extra strings switch Facebook on and fill in its username and password, so a second
        // connection is opened beside Alice's.
        connect("exit", Steps.ALICE, "alice123",
                new String[] { "+Facebook", "Facebook username", "fay", "Facebook password", "fay123" });
        waitFor("Contact list of");
        friend.expect("<presence from='fay@chat.facebook.com");
        press(Steps.logForm(), "Close Session");
        waitFor("Profiles");
        press("Exit");
        // The launcher counts as showing once the current MIDlet is neither this app nor null and
        // its screen is a List not titled Profiles.
        Steps.until("the launcher", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Displayable d = m == midlet() || m == null ? null : Display.getDisplay(m).getCurrent();
            return d instanceof List && !"Profiles".equals(d.getTitle());
        });
        // Close Session left the Facebook connection open; this checks that Exit closed it.
        friend.expect("type='unavailable' from='fay@chat.facebook.com");
    }
}
