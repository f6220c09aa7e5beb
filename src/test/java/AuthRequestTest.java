/*
 * Drives Alice's phone through two subscription requests from Carol, a second XMPP user. It
 * answers the first with Add and the second with Deny, and checks the stanza each answer sends
 * back to Carol.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class AuthRequestTest {

    /** Carol drops any earlier subscription both ways, so that the server passes her request on. */
    static void request(XmppPeer carol) throws Exception {
        String to = "<presence to='alice@im-domain.example' type='";
        carol.send(to + "unsubscribed'/>" + to + "unsubscribe'/>" + to + "subscribe'/>");
        // The request text is the label of the first item on the Request form.
        String text = ((StringItem) ((Form) waitFor("Request")).get(0)).getLabel();
        assertTrue(text, text.startsWith("User carol@im-domain.example"));
    }

    @Test
    public void addThenDeny() throws Exception {
        start();
        connect("Alice", "alice@im-domain.example", "alice123", null);
        waitFor("Contact list of alice");
        XmppPeer carol = new XmppPeer("im-server.example", 5222, "im-domain.example", "carol", "carol123");
        try {
            request(carol);
            press("Add");
            carol.expect("type='subscribed'");
            waitFor("Contact list of alice");
            request(carol);
            press("Deny");
            carol.expect("type='unsubscribed'");
        } finally {
            // Carol's connection is closed even when an expectation fails.
            carol.close();
        }
    }
}
