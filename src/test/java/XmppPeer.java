/*
 * Drives a chat login over one socket: the constructor sends each handshake step and then blocks
 * in expect until the server's answer arrives. A daemon reader thread cuts the incoming bytes into
 * top-level elements and appends them to a list shared with poll under this object's monitor. The
 * reader starts before anything is sent, so no reply can arrive unseen. After SASL succeeds the
 * same stream header is sent again, because the server then opens a new stream with new features;
 * binding, the session and presence follow, in that order.
 */
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.SSLSocketFactory;

/**
 * A second chat user for the tests, on a raw socket: logs in (SASL PLAIN, TLS on port 5223),
 * binds the resource "peer", opens the session and sends its initial presence. Stanzas that
 * arrive are kept until a test takes them with expect or poll.
 */
public class XmppPeer {

    private final Socket socket;
    private final OutputStream out;
    /**
     * Guarded by this object's monitor: the reader thread appends and poll removes, and stanzas
     * that no call matches stay here and are shown in expect's failure message.
     */
    private final List<String> stanzas = new ArrayList<String>();

    public XmppPeer(String host, int port, String domain, String user, String password) throws Exception {
        // Only port 5223 gets direct TLS from the default factory, so the server's certificate
        // must pass the JVM's default trust checks; any other port stays plain.
        socket = port == 5223 ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
        // Sent twice: once to open and once to restart the stream after SASL success, each time
        // answered by a fresh features element.
        String header = "<stream:stream to='" + domain + "' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        send(header);
        expect("<stream:features");
        // The PLAIN message is an empty authorization identity, NUL, user, NUL, password, as UTF-8
        // bytes; for user "bob" and password "pw" that is 7 bytes before base64.
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64.getEncoder()
                .encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8)) + "</auth>");
        // The regex matches whichever answer comes first, and only a success lets the login go on.
        if (!expect("<(success|failure)").startsWith("<success")) {
            throw new AssertionError(user + " could not log in");
        }
        send(header);
        expect("<stream:features");
        send("<iq type='set' id='peer-bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                + "<resource>peer</resource></bind></iq>");
        expect("id='peer-bind'");
        send("<iq type='set' id='peer-session'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        expect("id='peer-session'");
        // Not awaited: the constructor returns as soon as the presence is written.
        send("<presence/>");
    }

    public void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Takes the first stanza received that contains the text or matches the regex; fails after 15 s. */
    public String expect(String pattern) {
        // With a 15 s limit, a missing stanza turns into an AssertionError instead of a null.
        String s = poll(pattern, 15000);
        if (s == null) {
            throw new AssertionError("no stanza '" + pattern + "', received: " + stanzas);
        }
        return s;
    }

    /** Takes the first stanza received that contains the text or matches the regex, or null after ms. */
    public synchronized String poll(String pattern, long ms) {
        long end = System.currentTimeMillis() + ms;
        Pattern regex;
        try {
            // Text that is not a valid regex is matched literally instead; "<(success|failure)"
            // compiles, while plain text such as "id='peer-bind'" is also found by the contains
            // test below.
            regex = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            regex = Pattern.compile(Pattern.quote(pattern));
        }
        // The time left is recomputed on every pass; with ms of zero or less the list is never
        // searched and null comes back.
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            for (int i = 0; i < stanzas.size(); i++) {
                String s = stanzas.get(i);
                if (s.contains(pattern) || regex.matcher(s).find()) {
                    // Scanning from index 0 takes the earliest match, and removing it means no
                    // stanza is returned twice.
                    return stanzas.remove(i);
                }
            }
            try {
                // Waiting releases the monitor so the reader can add; the 100 ms cap rechecks the
                // deadline, and the reader's notifyAll wakes this earlier.
                wait(Math.min(left, 100));
            } catch (InterruptedException e) {
                // An interrupted wait ends the search with null, which expect turns into a
                // failure.
                return null;
            }
        }
        return null;
    }

    public void close() {
        try {
            send("</stream:stream>");
            socket.close();
        } catch (Exception e) {
            // already closed
        }
    }

    /** Splits the stream into top-level stanzas (the server writes compact XML, '<' '>' escaped). */
    private void read() {
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder stanza = new StringBuilder();
            // Non-null only between a '<' and its '>', which works because the server escapes '>'
            // inside values.
            StringBuilder tag = null;
            int depth = 0;
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (tag == null && c != '<') {
                    // Text counts only inside a stanza (depth 2 or more), so whitespace between
                    // stanzas is dropped.
                    if (depth > 1) {
                        stanza.append((char) c);
                    }
                    continue;
                }
                tag = tag == null ? new StringBuilder() : tag;
                tag.append((char) c);
                if (c != '>') {
                    continue;
                }
                String t = tag.toString();
                tag = null;
                // An XML declaration or a stream tag resets depth to 1 and drops any partial
                // stanza, so the restart after SASL starts clean.
                if (t.startsWith("<?") || t.startsWith("<stream:stream") || t.startsWith("</stream:stream")) {
                    depth = 1;
                    stanza.setLength(0);
                    continue;
                }
                // For "<message><body>hi</body></message>" depth goes 1, 2, 3, 2, 1 and the whole
                // text is emitted at the last tag; "<presence/>" leaves depth at 1 and is emitted
                // at once.
                depth += t.startsWith("</") ? -1 : t.endsWith("/>") ? 0 : 1;
                stanza.append(t);
                if (depth <= 1) {
                    // Adding under the monitor and notifying wakes any poll waiting for it.
                    synchronized (this) {
                        stanzas.add(stanza.toString());
                        notifyAll();
                    }
                    stanza.setLength(0);
                }
            }
        } catch (Exception e) {
            // closed
        }
    }
}
