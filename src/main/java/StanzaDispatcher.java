/**
 * The login steps of an XMPP connection. XmppConnection hands each parsed read to handleStanza
 * until the connection is authenticated or refused: SASL PLAIN, a new stream, resource binding,
 * then the session.
 */
public final class StanzaDispatcher {

    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private StanzaDispatcher() {
    }

    /**
     * Walks every child of one parsed read. Stream features answer with auth or bind, success
     * restarts the stream, and a bind result stores the JID and asks for a session. A session
     * result sets the connection authenticated.
     */
    public static void handleStanza(XmlElement root, XmppConnection c) {
        for (int i = 0; i < root.children.size(); i++) {
            XmlElement stanza = (XmlElement) root.children.elementAt(i);
            String type = (String) stanza.attributes.get("type");
            if (stanza.tagName.equals("stream:features")) {
                // Mechanisms are checked before bind, so a features element that has both gets
                // only the auth.
                if (stanza.findFirst("mechanisms") != null) {
                    // The NUL separators are added outside encodeUtf8, which would turn a 0 char
                    // into two bytes.
                    c.send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">"
                            + encodeBase64("\0" + XmppConnection.encodeUtf8(c.getUsername()) + "\0"
                            + XmppConnection.encodeUtf8(c.getPassword())) + "</auth>");
                } else if (stanza.findFirst("bind") != null) {
                    c.send("<iq type=\"set\" id=\"bind\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">"
                            + "<resource>WeBuzzTalk</resource></bind></iq>");
                }
            } else if (stanza.tagName.equals("success")) {
                // The restarted stream has no XML declaration, unlike the first one the connection
                // sends.
                c.send("<stream:stream to=\"" + XmppConnection.getDomain()
                        + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
            } else if (stanza.tagName.equals("failure") || stanza.tagName.equals("stream:error")
                    || (stanza.tagName.equals("iq") && "error".equals(type))) {
                // A refusal sets state 0, and the return skips any children after it in the same
                // read.
                c.setAuthenticated(false);
                return;
            } else if (stanza.tagName.equals("iq") && "result".equals(type)) {
                if ("bind".equals(stanza.attributes.get("id"))) {
                    // ChatForm sends the full JID as the from of each message
                    c.fullJid = stanza.findFirst("jid").text;
                    c.send("<iq type=\"set\" id=\"session\"><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>");
                } else if ("session".equals(stanza.attributes.get("id"))) {
                    // State 1 ends the login loop in the XmppConnection constructor.
                    c.setAuthenticated(true);
                }
            }
        }
    }

    /**
     * Base64 of the low byte of each char, as encodeUtf8 leaves one byte per char.
     */
    static String encodeBase64(String s) {
        StringBuffer sb = new StringBuffer();
        // Each group of up to three chars gives four output chars. With "Ma", n is 0x4D6100 and
        // splits into 19, 22 and 4, which gives "TWE" plus one '=' for the missing third char.
        for (int i = 0; i < s.length(); i += 3) {
            int n = (s.charAt(i) & 0xff) << 16;
            if (i + 1 < s.length()) {
                n |= (s.charAt(i + 1) & 0xff) << 8;
            }
            if (i + 2 < s.length()) {
                n |= s.charAt(i + 2) & 0xff;
            }
            sb.append(BASE64.charAt(n >> 18 & 63)).append(BASE64.charAt(n >> 12 & 63));
            sb.append(i + 1 < s.length() ? BASE64.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < s.length() ? BASE64.charAt(n & 63) : '=');
        }
        return sb.toString();
    }
}
