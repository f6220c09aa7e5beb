// Stand-in for one client connection to the chat servers (see XmppStub): reads the client's
// stream with javax.xml.stream, answers the stream headers, does the SASL PLAIN login, resource
// binding and session, and hands every other stanza to XmppStub. Replies go out at once, one
// write each; stanzas nobody asked for wait until the client's initial presence and then go out
// about 300 ms apart, so that the client, which reads in chunks, sees them one by one.
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

final class XmppSession extends Thread {
  private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

  private final XmppStub hub;
  private final Socket socket;
  private OutputStream out;
  String domain = "";
  String user;
  String jid;
  boolean available;
  Node lastPresence;
  long mailSeen;
  final Set<String> emptyRegistration = new HashSet<>();
  private final BlockingQueue<String> pending = new LinkedBlockingQueue<>();

  XmppSession(XmppStub hub, Socket socket) {
    this.hub = hub;
    this.socket = socket;
    setDaemon(true);
  }

  String bare() {
    return user + "@" + domain;
  }

  public void run() {
    try (Socket s = socket) {
      out = s.getOutputStream();
      XMLInputFactory f = XMLInputFactory.newInstance();
      f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
      f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader r = f.createXMLStreamReader(s.getInputStream(), "UTF-8");
      while (r.hasNext()) {
        int event = r.next();
        if (event == XMLStreamConstants.END_ELEMENT) {
          break; // </stream:stream>
        }
        if (event != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        if (r.getLocalName().endsWith("stream")) {
          openStream(r.getAttributeValue(null, "to"));
        } else {
          handle(Node.read(r));
        }
      }
    } catch (Exception e) {
      // the client went away or sent something unreadable: the session ends
    } finally {
      hub.gone(this);
    }
  }

  /** Any stream header, the first or a restart after SASL, gets ours and the features. */
  private void openStream(String to) throws IOException {
    if (user == null && to != null) {
      domain = to.toLowerCase();
    }
    String features = user == null
        ? "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>"
        : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
    write("<stream:stream from='" + Node.esc(domain) + "' id='" + UUID.randomUUID().toString().substring(0, 8)
        + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
        + "<stream:features>" + features + "</stream:features>");
  }

  private void handle(Node n) throws IOException {
    if (n.name.equals("auth")) {
      auth(n.text.trim());
      return;
    }
    if (user == null) {
      if (n.name.equals("iq")) {
        write(XmppStub.error(n, domain, null, "not-authorized"));
      }
      return;
    }
    Node q = n.first();
    String ns = q == null ? "" : String.valueOf(q.get("xmlns"));
    if (n.name.equals("iq") && ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
      bind(q.kidText("resource"));
      write(XmppStub.result(n, domain, jid, Node.of("bind", "xmlns", ns).add(new Node("jid").text(jid))));
      return;
    }
    if (jid == null) {
      bind(""); // tolerate a client that skips binding
    }
    if (n.name.equals("iq") && ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
      write(XmppStub.result(n, domain, jid, null));
      return;
    }
    hub.stanza(this, n);
  }

  /** SASL PLAIN: base64 of authzid NUL user NUL password; a Gmail user may give the address. */
  private void auth(String b64) throws IOException {
    String name = "";
    String password = "";
    try {
      String[] p = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8).split("\0", -1);
      name = p.length > 1 ? p[1] : "";
      password = p.length > 2 ? p[2] : "";
    } catch (IllegalArgumentException e) {
      // not base64: fails below
    }
    if (name.indexOf('@') >= 0) {
      name = name.substring(0, name.indexOf('@'));
    }
    name = name.toLowerCase();
    if (!name.isEmpty() && hub.checkPassword(name + "@" + domain, password)) {
      user = name;
      write("<success xmlns='" + SASL + "'/>");
    } else {
      write("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
    }
  }

  private void bind(String resource) {
    if (resource == null || resource.isEmpty()) {
      resource = "res" + UUID.randomUUID().toString().substring(0, 4);
    }
    jid = bare() + "/" + resource;
    mailSeen = System.currentTimeMillis();
    hub.bind(this);
  }

  /** Writes one stanza (or group) with a single write and flush. */
  synchronized void write(String xml) {
    try {
      out.write(xml.getBytes(StandardCharsets.UTF_8));
      out.flush();
    } catch (IOException e) {
      // the reader thread notices the closed socket
    }
  }

  /** A stanza nobody asked for: held until the initial presence, then sent about 300 ms apart. */
  void deliver(String xml) {
    pending.add(xml);
  }

  /** The initial presence: the contacts' presences are queued too, and the writer starts. */
  void goAvailable(List<String> first) {
    pending.addAll(first);
    available = true;
    Thread writer = new Thread(() -> {
      try {
        while (!socket.isClosed()) {
          String xml = pending.poll(1, TimeUnit.SECONDS);
          if (xml != null) {
            Thread.sleep(300);
            write(xml);
          }
        }
      } catch (InterruptedException e) {
        // ends with the session
      }
    });
    writer.setDaemon(true);
    writer.start();
  }
}
