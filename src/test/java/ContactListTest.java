/*
 * Builds ContactListScreens directly, with offline contacts shown or hidden, feeds contacts in
 * through ContactList.updateContact, and compares the list labels. The order the checks expect is
 * online, away, do-not-disturb, then offline.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactListTest {

    @BeforeClass
    public static void startPhone() {
        start();
        waitFor("Profiles");
    }

    /**
     * showOffline is set through the private field: 1 lists offline contacts and 0 hides them.
     */
    private static ContactListScreen screen(int showOffline) throws Exception {
        Account account = new Account();
        Field f = Account.class.getDeclaredField("showOffline");
        f.setAccessible(true);
        f.setInt(account, showOffline);
        ContactListScreen s = new ContactListScreen(display(), account);
        s.show();
        return s;
    }

    /**
     * Joins the labels with commas, so a whole order is checked in one assert.
     */
    private static String labels(List list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(list.getString(i));
        }
        return sb.toString();
    }

    @Test
    public void sortedWithOfflineShown() throws Exception {
        ContactListScreen s = screen(1);
        ContactList c = s.getContacts();
        c.updateContact("dave@x", "Dave", null, null);
        c.updateContact("carol@x/home", "Carol", "away", "out");
        c.updateContact("bob@x/work", "Bob", "online", "hi");
        c.updateContact("al@x/r", "Al", "dnd", "busy");
        // A JID with no "@" gets no list entry; only four labels follow.
        c.updateContact("msn.im-domain.example", "", "online", "");
        assertEquals("Bob,Carol,Al,Dave", labels(s.getContactList()));
        c.updateContact("bob@x/work", null, "unavailable", null);
        // Once Bob goes unavailable he drops among the offline contacts, ahead of Dave by name.
        assertEquals("Carol,Al,Bob,Dave", labels(s.getContactList()));
    }

    @Test
    public void offlineHidden() throws Exception {
        ContactListScreen s = screen(0);
        ContactList c = s.getContacts();
        c.updateContact("dave@x", "Dave", null, null);
        c.updateContact("carol@x/home", "Carol", "away", "out");
        c.updateContact("bob@x/work", "Bob", "online", "hi");
        assertEquals("Bob,Carol", labels(s.getContactList()));
        c.updateContact("bob@x/work", null, "unavailable", null);
        assertEquals("Carol", labels(s.getContactList()));
        c.updateContactInfo("dave@x", "hi", "1"); // unread: sorts first, yet hidden
        c.updateContact("al@x/r", "Al", "dnd", "busy");
        assertEquals("Carol,Al", labels(s.getContactList()));
        // Index 0 opens Carol, not the hidden unread Dave, so list indexes follow only the shown
        // entries.
        s.getContactList().setSelectedIndex(0, true);
        s.commandAction(List.SELECT_COMMAND, s.getContactList());
        waitFor("Carol");
    }
}
