/*
 * Checks that a roster contact is listed while offline and that its icon changes once it comes
 * online. bob finds Bob's entry by name and returns its image, retrying because the list may be
 * empty or partly rebuilt. The test then logs bob in as an XmppPeer and polls until the image
 * object changes.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class RosterTest {

    static Image bob(List list) {
        for (int i = 0; i < 100; i++) {
            try {
                return list.getImage(indexOf(list, "Bob"));
            } catch (IndexOutOfBoundsException e) {
                sleep(100); // not listed yet, or taken out to be sorted again
            }
        }
        // Null after 100 tries of 100 ms each, about 10 s, and the assertNotNull calls turn that
        // into a failure.
        return null;
    }

    @Test
    public void contactShownThenOnline() throws Exception {
        start();
        connect("Alice", "alice@im-domain.example", "alice123", null);
        List list = (List) waitFor("Contact list of alice");
        Image offline = bob(list);
        assertNotNull(offline);
        XmppPeer bob = new XmppPeer("im-server.example", 5222, "im-domain.example", "bob", "bob123");
        try {
            // Compared by identity: a different Image object marks the online state; the loop
            // waits up to 10 s.
            for (int i = 0; i < 100 && bob(list) == offline; i++) {
                sleep(100);
            }
            Image online = bob(list);
            assertNotNull(online); // still listed by its roster name
            assertNotSame(offline, online);
        } finally {
            bob.close();
        }
    }
}
