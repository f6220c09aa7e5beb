/*
 * Adds Carol as a contact, renames her, and deletes her from Alice's list. It checks Carol's
 * subscribe and unsubscribe stanzas and the roster file line written after each step.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ContactEditTest {

    /**
     * Uses the same 100 tries, 100 ms apart, as ChatTest.open, but only selects the entry and does
     * not open its chat.
     */
    static void pick(List list, String name) {
        for (int i = 0; i < 100; i++, sleep(100)) {
            try {
                list.setSelectedIndex(indexOf(list, name), true);
                return;
            } catch (IndexOutOfBoundsException e) {
                // not there (yet)
            }
        }
        fail("no entry " + name);
    }

    /** Waits for the stand-in's roster file to hold the line. */
    static void roster(String line) throws Exception {
        Steps.until(line, () -> Steps.data("roster.txt").contains(line));
    }

    @Test
    public void addRenameDelete() throws Exception {
        start();
        connect("Alice", "alice@im-domain.example", "alice123", null);
        List list = (List) waitFor("Contact list of alice");
        XmppPeer carol = new XmppPeer("im-server.example", 5222, "im-domain.example", "carol", "carol123");
        try {
            press("Add Contact");
            waitFor("Add Contact");
            // Add with an empty ID shows a prompt, and OK returns to the Add Contact form.
            press("Add");
            waitFor("Please enter the contact ID");
            press("OK");
            waitFor("Add Contact");
            type("Contact ID", "carol@im-domain.example");
            type("Nick Name", "Caro");
            press("Add");
            carol.expect("type='subscribe'");
            // The pending request shows as subscription "none" with "ask=subscribe", and the nick
            // is last.
            roster("alice@im-domain.example carol@im-domain.example none ask=subscribe Caro\n");
            waitFor("Contact list of alice");
            pick(list, "Caro");
            press("Rename Contact");
            waitFor("Rename Contact");
            type("New name", "Carol C");
            press("Rename");
            // The list shows the new name as soon as Rename is pressed, before the roster file
            // changes.
            assertTrue(indexOf(list, "Carol C") >= 0);
            roster("alice@im-domain.example carol@im-domain.example none ask=subscribe Carol C\n");
            waitFor("Contact list of alice");
            pick(list, "Carol C");
            press("Delete Contact");
            // Delete takes the entry off the list at once, and Carol then gets an unsubscribe.
            assertEquals(-1, indexOf(list, "Carol C"));
            carol.expect("type='unsubscribe'");
        } finally {
            carol.close();
        }
    }
}
