/*
 * Checks the connection log across three logins: an ID without "@", a good login, and a wrong
 * password. It reads the same log form each time.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ConnectTest {

    /**
     * Joins the text of every item, one per line, so whole log entries can be matched.
     */
    static String text(Form log) {
        String s = "";
        for (int i = 0; i < log.size(); i++) {
            s += ((StringItem) log.get(i)).getText() + "\n";
        }
        return s;
    }

    @Test
    public void logsRefusesIdWithoutAtAndWrongPassword() {
        start();
        connect("NoAt", "alice", "alice123", null);
        Form log = (Form) waitFor("Connection Log");
        assertTrue(text(log), text(log).contains("Invalid username alice"));
        press("Close Session");
        connect("Alice", "alice@im-domain.example", "alice123", null);
        waitFor("Contact list of alice");
        // The success line leads the log even though the invalid-username line was written
        // earlier, so newer entries come first.
        assertTrue(text(log), text(log).startsWith("Successfully connected with alice@im-domain.example"));
        press("Back");
        connect("Wrong", "alice@im-domain.example", "nope", null);
        // The error screen is found by its message, and its title is checked separately.
        assertEquals("ChatLink Connection Error", waitFor("Failed to connect to ChatLink server!").getTitle());
        assertTrue(text(log), text(log).startsWith("Failed to connect: ChatLink authorization error"));
    }
}
