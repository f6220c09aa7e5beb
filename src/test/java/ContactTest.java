/*
 * Checks Contact's overall status across several resources, the sort order used by isBefore, and
 * the local hour shown on a message label.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start(); // Contact's icons need lcdui
    }

    /**
     * Builds a contact with one resource "r" at the given status and no screen or display.
     */
    private static Contact contact(String name, int status) {
        Contact c = new Contact(null, null);
        c.setAlias(name);
        c.setResource(status, "", "r");
        return c;
    }

    /**
     * Sets one resource's status and returns the status the contact then reports.
     */
    private static int set(Contact c, int status, String resource) {
        c.setResource(status, "", resource);
        return c.getStatus();
    }

    @Test
    public void statusPrecedenceAcrossResources() {
        Contact c = new Contact(null, null);
        // Trace: a=3, b=2, c=4, d=1 each report the newest resource. Taking "D" offline gives 4,
        // so it removed "d" and fell back to c. Taking c offline gives 2 (b), taking b offline
        // gives 3 (a), and taking a offline leaves 0.
        assertEquals(0, set(c, 0, "a"));
        assertEquals(3, set(c, 3, "a"));
        assertEquals(2, set(c, 2, "b"));
        assertEquals(2, set(c, 2, "b")); // an update moves b ahead of a
        assertEquals(4, set(c, 4, "c"));
        assertEquals(4, set(c, 4, "c"));
        assertEquals(1, set(c, 1, "d"));
        assertEquals(1, set(c, 1, "d"));
        assertEquals(4, set(c, 0, "D"));
        assertEquals(2, set(c, 0, "c"));
        assertEquals(3, set(c, 0, "b"));
        assertEquals(0, set(c, 0, "a"));
    }

    @Test
    public void orderUnreadThenOnlineThenStatusThenName() throws Exception {
        Account acc = new Account();
        Contact offline = contact("Zed", 0);
        Contact online = contact("Zoe", 1);
        Contact busy = contact("Amy", 4);
        Contact away = contact("Bea", 2);
        // a.isBefore(b) is true when b sorts ahead of a
        assertTrue(offline.isBefore(online, acc));
        assertFalse(online.isBefore(offline, acc));
        // Status 4 sorts after both 1 and 2, so busy comes behind online and away.
        assertTrue(busy.isBefore(online, acc));
        assertTrue(busy.isBefore(away, acc));
        assertFalse(away.isBefore(busy, acc));
        Field unread = Contact.class.getDeclaredField("unread");
        unread.setAccessible(true);
        unread.setBoolean(offline, true);
        // Once it has unread messages, the offline contact sorts ahead of the online one.
        assertTrue(online.isBefore(offline, acc));
        assertFalse(offline.isBefore(online, acc));
        Contact bob = contact("bob", 1);
        Contact alice = contact("Alice", 1);
        Contact al = contact("al", 1);
        // Names compare without case, so "Alice" sorts ahead of "bob", and "al", a prefix of
        // "Alice", sorts ahead of it.
        assertTrue(bob.isBefore(alice, acc));
        assertFalse(alice.isBefore(bob, acc));
        assertFalse(al.isBefore(alice, acc));
        assertTrue(alice.isBefore(al, acc));
    }

    @Test
    public void messageTimeIsLocalTimeInADaylightSavingZone() throws Exception {
        // A zone with daylight saving shows whether the label uses local time with the offset in
        // force.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        ContactListScreen s = new ContactListScreen(Phone.display(), new Account());
        s.show();
        Contact c = new Contact(s, Phone.display());
        c.addMessage("hi", false);
        String label = ((Vector) Phone.field(c, "messageLabels")).elementAt(0).toString();
        // The text before the first ':' of the label must equal the current local hour.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Integer.parseInt(label.substring(0, label.indexOf(':'))));
    }
}
