/*
 * One login ticks both Gmail and Facebook with their credentials, then checks through the UI that
 * each extra connection opens, adds its contacts to alice's list and carries its own traffic.
 * XmppPeer instances play the other users: bob on the main server, a buddy for gmail.com on port
 * 5223 and a friend on chat.facebook.com. Their expect and poll calls show which connection a
 * message or a presence went out on.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class GmailFacebookTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Both extra connections log in and bring contacts; a Gmail chat goes out on Gmail only. */
    @Test
    public void contactsAndChatOverTheirOwnConnections() throws Exception {
        XmppPeer bob = new XmppPeer("127.0.0.1", 5222, "im-domain.example", "bob", "bob123");
        connect("gf", Steps.ALICE, "alice123", new String[] { "+Gmail", "Gmail username", "gina",
                "Gmail password", "gina123", "+Facebook", "Facebook username", "fay", "Facebook password", "fay123" });
        String log = Steps.log();
        assertTrue(log, log.contains("Init connection to GOOGLE Server"));
        assertTrue(log, log.contains("Init connection to FACEBOOK Server"));
        List contacts = (List) waitFor("Contact list of");
        // Contacts from the extra connections arrive after the list is shown, so the list is
        // polled.
        Steps.until("FB Friend", () -> indexOf(contacts, "FB Friend") >= 0);

        // The buddy logs in on port 5223 only after alice is connected, and his presence is what
        // puts him on her list.
        XmppPeer buddy = new XmppPeer("127.0.0.1", 5223, "gmail.com", "gmailbuddy", "buddy123");
        Steps.until("Gmail contact", () -> indexOf(contacts, "gmailbuddy@gmail.com") >= 0);
        select(indexOf(contacts, "gmailbuddy@gmail.com"));
        Steps.until("the chat form", () -> current() instanceof Form);
        type("", "over gmail");
        press("Send");
        buddy.expect("<body>over gmail</body>");
        // poll returns null when bob gets no such text within 2000 ms, which shows the chat did
        // not also go out on the main connection.
        assertNull(bob.poll("over gmail", 2000));

        XmppPeer friend = new XmppPeer("127.0.0.1", 5222, "chat.facebook.com", "fbfriend", "friend123");
        press("Back");
        waitFor("Contact list of");
        press("My Status");
        waitFor("My Status");
        type("Status", "Out to lunch");
        press("Set");
        // The status set under My Status reaches the Facebook friend, so presence is sent on the
        // Facebook connection too.
        friend.expect("<status>Out to lunch</status>");
    }
}
