/*
 * Logs alice in with MSN and Gmail, then checks the Mailbox list and its mail view. The MSN mail
 * appears without help, while the Gmail mail is made by appending a tab-separated line to
 * gmail.txt in the data directory during the session. Each list entry reads "sender: subject", and
 * selecting it opens a form titled with the subject.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class MailboxTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Mail from an MSN headline and new Gmail mail both land in the Mailbox and open. */
    @Test
    public void gatewayAndGmailMail() throws Exception {
        connect("mail", Steps.ALICE, "alice123", new String[] { "+MSN", "MSN username", "alice.live",
                "MSN password", "pw2", "+Gmail", "Gmail username", "gina", "Gmail password", "gina123" });
        waitFor("Contact list of");
        press("Mailbox");
        List box = (List) waitFor("Mailbox");
        // Entries arrive after the Mailbox opens, so the list is polled until the full "sender:
        // subject" line shows.
        Steps.until("MSN mail", () -> indexOf(box, "friend@live.example: Lunch on Friday?") >= 0);
        select(indexOf(box, "friend@live.example"));
        Form mail = (Form) waitFor("Lunch on Friday?");
        // For the MSN mail, item 0 of the form holds the subject; for the Gmail mail below, item 1
        // holds the body.
        assertEquals("Lunch on Friday?", ((StringItem) mail.get(0)).getText());
        press("Back");
        waitFor("Mailbox");

        // Fields, separated by tabs: the Gmail user gina, two fields left as "-", sender name,
        // sender address, subject and body.
        Files.write(Paths.get("target/stubs-data/gmail.txt"),
                "gina\t-\t-\tJob Sender\tjob@gmail.example\tMailbox job\tA new line\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        Steps.until("Gmail mail", () -> indexOf(box, "Job Sender: Mailbox job") >= 0);
        // Makes sure the Mailbox is the current screen again before select acts on it.
        waitFor("Mailbox");
        select(indexOf(box, "Job Sender"));
        mail = (Form) waitFor("Mailbox job");
        assertEquals("A new line", ((StringItem) mail.get(1)).getText());
    }
}
