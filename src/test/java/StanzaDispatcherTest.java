/*
 * Checks how XmppConnection logs in and how it reads from its socket. login runs a full session
 * for bob through ConnectionLogScreen and returns the first log line, so a wrong and a right
 * password can be compared. The read test connects to a local ServerSocket that closes after the
 * stream header, then swaps in streams from chunks to feed readBytes piece by piece. chunks gives
 * out each part in turn, reports only the rest of the current part as available, and throws
 * IOException once every part is used.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class StanzaDispatcherTest {

    @BeforeClass
    public static void startPhone() {
        start();
        waitFor("Profiles");
    }

    /** Logs in as bob with the password (gateways off, so nothing of his changes). */
    private static String login(String password) throws Exception {
        Account a = new Account();
        a.setJid("bob@im-domain.example");
        a.setPassword(password);
        ConnectionLogScreen log = ConnectionLogScreen.getInstance();
        log.init(display(), a);
        return ((StringItem) ((Form) field(log, "logForm")).get(0)).getText();
    }

    @Test
    public void loginStepsSucceedOrFail() throws Exception {
        // A refused password gives this log line and, separately, an alert.
        assertEquals("Failed to connect: ChatLink authorization error", login("wrong"));
        waitFor("Failed to connect to ChatLink server!");
        assertEquals("Successfully connected with bob@im-domain.example", login("bob123"));
        assertTrue(ConnectionLogScreen.getInstance().getConnection().getFullJid()
                .startsWith("bob@im-domain.example/WeBuzzTalk"));
        waitFor("Contact list of bob");
    }

    /** Hands out each part as one chunk, then fails as a reset connection does. */
    private static InputStream chunks(String... parts) {
        return new InputStream() {
            // p indexes the current part, and i the next character within it.
            int p, i;

            public int read() throws IOException {
                // Moving to the next part only when a read asks for one keeps available() at 0 at
                // the end of each part; for example, after the 4 characters of "<a>x", available()
                // is 0 and the next read starts "y</a>".
                if (p < parts.length && i == parts[p].length()) {
                    p++;
                    i = 0;
                }
                if (p == parts.length) {
                    // Every read after the last part fails, and chunks() with no parts fails on
                    // its first read.
                    throw new IOException("reset");
                }
                // Each char is returned as one byte, which holds for the ASCII strings used here.
                return parts[p].charAt(i++);
            }

            public int available() {
                return p < parts.length ? parts[p].length() - i : 0;
            }
        };
    }

    /**
     * A read that never ends fails the test after 60 s instead of hanging it.
     */
    @Test(timeout = 60000)
    public void readsEndWhenTheStreamEnds() throws Exception {
        login("wrong");
        // Port 0 lets the system choose a free port.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = server.accept()) {
                // The try-with-resources closes the socket after one read of at most 300 bytes.
                s.getInputStream().read(new byte[300]); // the stream header, then the server closes
            } catch (IOException e) {
            }
        }).start();
        XmppConnection c = new XmppConnection(ConnectionLogScreen.getInstance(), "127.0.0.1",
                "im-domain.example", server.getLocalPort());
        // The server closes during construction, so the connection is already marked closed.
        assertTrue(c.isClosed());
        c.inputStream = chunks("<a>x", "y</a>");
        // An element split across two parts is joined into one result.
        assertEquals("<a>xy</a>", new String(c.readBytes(), "UTF-8"));
        c.inputStream = chunks("<", "b>z</b>");
        // This time the split falls inside the opening tag.
        assertEquals("<b>z</b>", new String(c.readBytes(), "UTF-8"));
        // closed is cleared by hand so that readNonEmptyStanza meets the failing stream and has to
        // set it again.
        c.closed = false;
        c.inputStream = chunks();
        // When the stream fails, readNonEmptyStanza returns null and marks the connection closed.
        assertNull(c.readNonEmptyStanza());
        assertTrue(c.isClosed());
    }
}
