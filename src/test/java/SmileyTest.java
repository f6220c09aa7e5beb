/*
 * Adds a message with smileys to a Contact's chat and reads, by reflection, the private lines of
 * the message item, which is form item 2. A line with a null text is an image, and the test prints
 * each one as "#".
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmileyTest {

    @BeforeClass
    public static void startPhone() {
        start();
        waitFor("Profiles");
    }

    @Test
    public void messageIsSplitAroundEverySmiley() throws Exception {
        // The Contact is attached to a shown ContactListScreen that was built from an empty
        // Account.
        ContactListScreen s = new ContactListScreen(display(), new Account());
        s.show();
        Contact c = new Contact(s, display());
        c.setAddress("bob@x");
        c.addMessage("a:)b:))c:)d ;-)", false);
        ChatForm chat = (ChatForm) field(c, "chatScreen");
        Vector lines = (Vector) field(chat.getForm().get(2), "lines");
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < lines.size(); i++) { // 0 is the time
            Object text = field(lines.elementAt(i), "text");
            sb.append(text == null ? "#" : text).append('|');
        }
        // ":))" counts as one smiley, and the empty text after the final ";-)" adds an empty line,
        // which gives the closing "||".
        assertEquals("a|#|b|#|c|#|d |#||", sb.toString());
    }
}
