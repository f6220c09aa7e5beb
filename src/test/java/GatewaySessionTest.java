/*
 * Drives gateway handling in the session through ConnectionLogScreen, which each test initialises
 * with its own hand-built Account before reading back the log form and the live connection. One
 * test calls the private connectService method by reflection to check on its own how an error
 * reply is handled. Another acts as bob through an XmppPeer, sending stanzas to alice's full JID
 * and watching the answers. The third checks that a refused AIM login becomes a "Login Error"
 * alert. The phone is started once for the whole class.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class GatewaySessionTest {

    /**
     * Waits for the Profiles menu so that the start-up screens are over before any test
     * initialises ConnectionLogScreen.
     */
    @BeforeClass
    public static void startPhone() {
        start();
        waitFor("Profiles");
    }

    /**
     * Every account shares the im-domain.example domain, so the user name alone picks the server
     * account.
     */
    private static Account account(String user, String password) {
        Account a = new Account();
        a.setJid(user + "@im-domain.example");
        a.setPassword(password);
        return a;
    }

    /**
     * Reaches the private logForm field reflectively; item 0 is the newest line of the log.
     */
    private static String log(int i) throws Exception {
        return ((StringItem) ((Form) field(ConnectionLogScreen.getInstance(), "logForm")).get(i)).getText();
    }

    @Test
    public void gatewayRepliesToRegistration() throws Exception {
        Account a = account("bob", "bob123");
        a.setMsnFlag(1); // MSN on, with no username or password
        ConnectionLogScreen.getInstance().init(display(), a);
        // With MSN on and both of its credentials empty, the session writes a prompt to the log
        // instead of registering.
        assertTrue(log(0).startsWith("Please enter your MSN username and password"));
        // the stand-in never answers a registration with an error: the rule on its own
        Method m = GatewaySession.class.getDeclaredMethod("connectService", String.class, XmlElement.class);
        m.setAccessible(true);
        try {
            m.invoke(ConnectionLogScreen.getInstance().getConnection(), "ICQ",
                    XmlElement.parse("<iq type='error'/>").children.elementAt(0));
            fail();
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever connectService throws in InvocationTargetException, and
            // the cause carries the message that names the service.
            assertEquals("ICQ service is unavailable. Please try again later!", e.getCause().getMessage());
        }
    }

    @Test
    public void headlineWithoutBodyAndStatusWithAmpersand() throws Exception {
        ConnectionLogScreen.getInstance().init(display(), account("alice", "alice123"));
        String alice = ConnectionLogScreen.getInstance().getConnection().getFullJid();
        XmppPeer bob = new XmppPeer("127.0.0.1", 5222, "im-domain.example", "bob", "bob123");
        // A headline that has a subject but no body must not stop alice's session: the version
        // query sent after it still gets a reply.
        bob.send("<message type='headline' to='" + alice + "'><subject>news</subject></message>");
        bob.send("<iq type='get' id='v1' to='" + alice + "'><query xmlns='jabber:iq:version'/></iq>");
        // feature-not-implemented shows the version query was answered with an error, not a
        // version.
        bob.expect("feature-not-implemented");
        ConnectionLogScreen.getInstance().getSettings().setStatus("Tom & Jerry");
        ConnectionLogScreen.getInstance().getConnection().sendPresence();
        // The status is escaped as XML on the way out, so "&" arrives as "&amp;".
        bob.expect("<status>Tom &amp; Jerry</status>");
        bob.close();
    }

    @Test
    public void transportLoginErrorAlert() throws Exception {
        Account a = account("carol", "carol123");
        a.setAimFlag(1); // AIM on; the stand-in refuses the password "wrong"
        a.setAimUsername("carolaim");
        a.setAimPassword("wrong");
        ConnectionLogScreen.getInstance().init(display(), a);
        // The login line comes first and the AIM line second, so the login itself succeeds even
        // though AIM refuses the password.
        assertEquals("Successfully connected with carol@im-domain.example", log(0));
        assertEquals("Init Connection to AOL server", log(1));
        Alert alert = (Alert) waitFor("AIM login failed for carolaim: wrong password");
        assertEquals("Login Error", alert.getTitle());
        ConnectionLogScreen.getInstance().getConnection().closeConnection(false); // unregisters AIM
    }
}
