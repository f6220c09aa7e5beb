/*
 * Checks the input rules of the registration form and the reply for an ID that is already taken.
 * openForm starts the phone once, reaches the form through Profiles entry 0 and keeps it in a
 * static field, so both tests use the same screen. send fills the fields by position, presses Send
 * and waits for the screen to change, and check reads the text of the resulting alert.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegistrationTest {

    private static List profiles;
    private static Form form;

    @BeforeClass
    public static void openForm() throws Exception {
        start();
        waitFor("Profiles");
        // A MainMenu is built and its private list taken, and the loop waits up to 5 s for that
        // list to show, so select(0) acts on this menu.
        MainMenu menu = new MainMenu(display());
        profiles = (List) field(menu, "list");
        for (int i = 0; i < 100 && current() != profiles; i++) {
            sleep(50);
        }
        select(0);
        form = (Form) waitFor("Talkio Registration Form");
    }

    /** Fills nick, ID, password, verify and e-mail, sends, and returns the next screen. */
    private static Displayable send(String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        Displayable before = current();
        press(form, "Send");
        // Compares by identity and waits up to 5 s; if nothing new shows, the form itself is
        // returned and the cast to Alert in check fails.
        for (int i = 0; i < 100 && current() == before; i++) {
            sleep(50);
        }
        return current();
    }

    private static String check(String... values) {
        // Every formChecks case expects an Alert whose text names the rule that failed.
        return ((Alert) send(values)).getString();
    }

    @Test
    public void formChecks() {
        assertEquals("Invalid Nick Name", check("", "bo@talkio.example", "secret1", "secret1", "b@x.org"));
        assertEquals("Invalid Talkio ID", check("Bo", "@talkio.example", "secret1", "secret1", "b@x.org"));
        assertEquals("Invalid Password", check("Bo", "bo@talkio.example", "", "", "b@x.org"));
        // An ID with no "@" at all gives "Invalid Talkio ID!", while an empty name before "@"
        // gives "Invalid Talkio ID" with no "!".
        assertEquals("Invalid Talkio ID!", check("Bo", "bo", "secret1", "secret1", "b@x.org"));
        assertEquals("Password length has to be at least 6 characters",
                check("Bo", "bo@talkio.example", "short", "short", "b@x.org"));
        assertEquals("Invalid E-mail", check("Bo", "bo@talkio.example", "secret1", "secret1", ""));
        assertEquals("Invalid email address!", check("Bo", "bo@talkio.example", "secret1", "secret1", "b@x.o"));
    }

    @Test
    public void takenIdReply() {
        send("Al", "alice@talkio.example", "secret1", "secret1", "al@x.org");
        waitFor("This username is already taken.");
    }
}
