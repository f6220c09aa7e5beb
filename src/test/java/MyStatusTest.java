/*
 * Logs alice in while bob, as an XmppPeer, watches her presence, then sets her status through the
 * My Status form. Index 1 of the Presence choice is sent as <show>away</show>, followed by the
 * typed status text.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class MyStatusTest {

    @Test
    public void awayWithText() throws Exception {
        start();
        connect("Alice", "alice@im-domain.example", "alice123", null);
        waitFor("Contact list of alice");
        XmppPeer bob = new XmppPeer("im-server.example", 5222, "im-domain.example", "bob", "bob123");
        try {
            press("My Status");
            waitFor("My Status");
            ((ChoiceGroup) item("Presence")).setSelectedIndex(1, true);
            type("Status", "Out to lunch");
            press("Set");
            String presence = bob.expect("<show>away</show><status>Out to lunch</status>");
            // The stanza comes from alice's full JID, which is her bare JID followed by "/" and a
            // resource.
            assertTrue(presence.startsWith("<presence from='alice@im-domain.example/"));
        } finally {
            // Closing in finally ends bob's connection even when an assertion fails.
            bob.close();
        }
    }
}
