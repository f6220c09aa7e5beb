/*
 * Opens Bob's chat from Alice's contact list and sends plain and non-ASCII text, checking each
 * message body Bob receives. It then has Bob reply, quotes the reply by activating it, and inserts
 * an emoticon at the caret.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ChatTest {

    /** Opens the entry's chat, again while the entry is taken out to be sorted anew. */
    static void open(List list, String name) {
        // Up to 100 tries, 100 ms apart, wait about 10 seconds for the entry to come back before
        // failing.
        for (int i = 0; i < 100; i++, sleep(100)) {
            try {
                select(indexOf(list, name));
                return;
            } catch (IndexOutOfBoundsException e) {
                // not there (yet)
            }
        }
        fail("no entry " + name);
    }

    @Test(timeout = 120000) // a quote that never ends fails, not hangs
    public void openSendReceiveQuoteEmoticon() throws Exception {
        start();
        connect("Alice", "alice@im-domain.example", "alice123", null);
        List list = (List) waitFor("Contact list of alice");
        XmppPeer bob = new XmppPeer("im-server.example", 5222, "im-domain.example", "bob", "bob123");
        try {
            open(list, "Bob");
            Form chat = (Form) waitFor("Bob");
            // Item 1 of the chat form is the input field that Send takes its text from.
            TextField field = (TextField) chat.get(1);
            field.setString("hello bob");
            press("Send");
            assertTrue(bob.expect("<message").contains("<body>hello bob</body>"));
            // German umlauts and Arabic letters check that non-ASCII text reaches Bob unchanged in
            // the body.
            field.setString("Grüße aus Köln, مرحبا");
            press("Send");
            assertTrue(bob.expect("<message").contains("<body>Grüße aus Köln, مرحبا</body>"));
            press("Back");
            waitFor("Contact list of alice");
            bob.send("<message to='alice@im-domain.example' type='chat'><body>hi\nalice</body></message>");
            // After Bob's message the entry's label gains a "* " prefix, so the plain name would
            // no longer match.
            open(list, "* Bob");
            waitFor("Bob");
            // Item 2 is Bob's message; activating it quotes it into the input field.
            activate(chat.get(2));
            String quote = ">hi\n>alice\n"; // each line of the message quoted
            assertEquals(quote, field.getString());
            // The emoticon goes in at this caret position, so the expected text splices ":)" into
            // the quote there.
            int caret = field.getCaretPosition();
            press("Emoticons");
            // Up to 100 polls of 50 ms wait for the emoticon screen to replace the chat.
            for (int i = 0; i < 100 && current() == chat; i++) {
                sleep(50);
            }
            // Activating the first image item on that screen inserts ":)", as the check below
            // shows.
            activate((ImageItem) ((Form) current()).get(0));
            assertEquals(quote.substring(0, caret) + ":)" + quote.substring(caret), field.getString());
        } finally {
            bob.close();
        }
    }
}
