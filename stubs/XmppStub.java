// Stand-in for the XMPP servers the client logs in to (callers: XmppConnection and its login
// code, GatewaySession, StanzaReader, AuthRequestForm, ChatForm, ContactListScreen): the chat
// server of im-domain.example with its gateway transports msn./yim./aim./icq.im-domain.example,
// Google Talk (gmail.com: google:relay, google:setting, google:shared-status, google:mail:notify)
// and Facebook chat (chat.facebook.com). Users, rosters, gateway registrations and mail are
// plain text files in the data folder; XmppSession handles one connection.
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class XmppStub {
  static final String MAIN = "im-domain.example";
  static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

  /** A roster entry: the owner sees the contact (to), the contact sees the owner (from). */
  static final class Item {
    boolean to, from, ask;
    String name;

    String sub() {
      return to && from ? "both" : to ? "to" : from ? "from" : "none";
    }
  }

  private final Path dir;
  private final Map<String, String> users = new LinkedHashMap<>(); // bare JID -> password
  private final Map<String, Map<String, Item>> rosters = new LinkedHashMap<>();
  private final Map<String, String[]> registrations = new LinkedHashMap<>(); // "owner host" -> user, password
  private final Map<String, String[]> sharedStatus = new HashMap<>(); // bare JID -> status, show
  private final Map<String, List<Node>> offline = new HashMap<>();
  private final List<XmppSession> sessions = new ArrayList<>();
  private final Map<String, Long> firstSeen = new HashMap<>(); // gmail.txt line -> when first read
  private List<String[]> mails = new ArrayList<>();
  private long mailStamp = -1;
  private int ids;

  XmppStub(Path dir) {
    this.dir = dir;
    for (String line : Stubs.lines(dir.resolve("users.txt"))) {
      String[] f = line.trim().split("\\s+");
      users.put((f[1] + "@" + f[0]).toLowerCase(), f.length > 2 ? f[2] : "");
    }
    for (String line : Stubs.lines(dir.resolve("roster.txt"))) {
      String[] f = line.trim().split("\\s+", 4);
      Item it = item(f[0].toLowerCase(), f[1].toLowerCase());
      it.to = f[2].equals("both") || f[2].equals("to");
      it.from = f[2].equals("both") || f[2].equals("from");
      String rest = f.length > 3 ? f[3] : "";
      it.ask = rest.startsWith("ask=subscribe");
      rest = (it.ask ? rest.substring(13) : rest).trim();
      it.name = rest.isEmpty() ? null : rest;
    }
    for (String line : Stubs.lines(dir.resolve("registrations.txt"))) {
      String[] f = line.trim().split("\\s+", 4);
      registrations.put(f[0] + " " + f[1], new String[] {f[2], f.length > 3 ? f[3] : ""});
    }
    pollMail();
  }

  void listen(ServerSocket server) {
    new Thread(() -> {
      try {
        while (true) {
          new XmppSession(this, server.accept()).start();
        }
      } catch (IOException e) {
        // server socket closed
      }
    }).start();
  }

  synchronized boolean checkPassword(String bare, String password) {
    return password.equals(users.get(bare));
  }

  /** A new user of the main domain (the registration web stand-in); false if the name is taken. */
  synchronized boolean addUser(String name, String password) throws IOException {
    if (users.putIfAbsent(name + "@" + MAIN, password) != null) {
      return false;
    }
    Files.writeString(dir.resolve("users.txt"), MAIN + " " + name + " " + password + "\n",
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    return true;
  }

  // ---- sessions and routing ----

  synchronized void bind(XmppSession s) {
    String base = s.jid;
    for (int n = 1; session(s.jid) != null; n++) {
      s.jid = base + "-" + n;
    }
    sessions.add(s);
  }

  synchronized void gone(XmppSession s) {
    if (sessions.remove(s) && s.lastPresence != null) {
      broadcast(s, Node.of("presence", "type", "unavailable"));
    }
  }

  private XmppSession session(String fullJid) {
    return sessions.stream().filter(s -> s.jid.equalsIgnoreCase(fullJid)).findFirst().orElse(null);
  }

  private List<XmppSession> sessionsOf(String bare, boolean availableOnly) {
    return sessions.stream().filter(s -> s.bare().equals(bare) && (s.available || !availableOnly)).toList();
  }

  static String bare(String jid) {
    return (jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'))).toLowerCase();
  }

  private static String hostOf(String jid) {
    return bare(jid).substring(bare(jid).indexOf('@') + 1);
  }

  /** A user of the sender's own server: the three domains are separate servers, not federated. */
  private boolean local(XmppSession s, String jid) {
    return users.containsKey(bare(jid)) && hostOf(jid).equals(s.domain);
  }

  static boolean isTransport(String host) {
    return host.matches("(msn|yim|aim|icq)\\." + MAIN.replace(".", "\\."));
  }

  private static String stamp(Node n, String from, String to) {
    return n.copy().set("from", from).set("to", to).toString();
  }

  static String result(Node req, String from, String to, Node payload) {
    Node r = Node.of("iq", "type", "result", "id", req.get("id"), "from", from, "to", to);
    return (payload == null ? r : r.add(payload)).toString();
  }

  static String error(Node req, String from, String to, String condition) {
    return Node.of("iq", "type", "error", "id", req.get("id"), "from", from, "to", to)
        .add(Node.of("error", "type", "cancel").add(Node.of(condition, "xmlns", STANZAS))).toString();
  }

  /** To the session of a full JID, else to every session of the bare JID, else kept for the next login. */
  private void route(Node n, String to, String from) {
    XmppSession exact = session(to);
    List<XmppSession> targets = exact != null ? List.of(exact) : sessionsOf(bare(to), false);
    if (targets.isEmpty()) {
      offline.computeIfAbsent(bare(to), k -> new ArrayList<>()).add(n.copy().set("from", from));
    }
    targets.forEach(t -> t.deliver(stamp(n, from, t.jid)));
  }

  synchronized void stanza(XmppSession s, Node n) {
    n.attrs.remove("from"); // the session's own JID is used instead
    String to = n.get("to");
    if (n.name.equals("presence")) {
      presence(s, n, n.get("type"), n.attrs.remove("to"));
    } else if (n.name.equals("message") && to != null && local(s, to)) {
      route(n, to, s.jid);
    } else if (n.name.equals("iq")) {
      iq(s, n, n.get("type"), to);
    }
  }

  // ---- presence and subscriptions ----

  private void presence(XmppSession s, Node p, String type, String to) {
    if (to != null && !to.isEmpty()) {
      if (isTransport(hostOf(to))) {
        transportPresence(s, type, hostOf(to));
      } else if (!local(s, to)) {
        return;
      } else if (type == null || type.equals("unavailable")) {
        sessionsOf(bare(to), true).forEach(t -> t.deliver(stamp(p, s.jid, t.jid)));
      } else if (!bare(to).equals(s.bare())) {
        subscription(s.bare(), type, bare(to));
      }
      return;
    }
    if (type != null && !type.equals("unavailable")) {
      return;
    }
    boolean hidden = type != null || "invisible".equals(p.kidText("show"));
    s.lastPresence = hidden ? null : p;
    broadcast(s, hidden ? Node.of("presence", "type", "unavailable") : p);
    if (type != null || s.available) {
      return;
    }
    // initial presence: the presences of online contacts, then whatever waited for it
    List<String> first = new ArrayList<>();
    roster(s.bare()).forEach((jid, it) -> {
      if (it.to && isTransport(jid) && registrations.containsKey(s.bare() + " " + jid)) {
        first.add(stamp(new Node("presence"), jid, s.jid));
      }
      for (XmppSession t : sessionsOf(jid, true)) {
        if (it.to && t.lastPresence != null) {
          first.add(stamp(t.lastPresence, t.jid, s.jid));
        }
      }
    });
    for (Node n : offline.getOrDefault(s.bare(), List.of())) {
      first.add(stamp(n, n.get("from"), s.jid));
    }
    offline.remove(s.bare());
    s.goAvailable(first);
  }

  /** A user's presence to the available sessions of the contacts allowed to see it. */
  private void broadcast(XmppSession s, Node p) {
    roster(s.bare()).forEach((jid, it) -> {
      if (it.from) {
        sessionsOf(jid, true).forEach(t -> t.deliver(stamp(p, s.jid, t.jid)));
      }
    });
  }

  /** Each available session of one user sends each of another's its presence, or that it is gone. */
  private void tell(String from, String to, boolean gone) {
    for (XmppSession f : sessionsOf(from, true)) {
      Node p = gone ? Node.of("presence", "type", "unavailable") : f.lastPresence;
      if (p != null) {
        sessionsOf(to, true).forEach(t -> t.deliver(stamp(p, f.jid, t.jid)));
      }
    }
  }

  private void subscription(String a, String type, String b) {
    Item ab = item(a, b);
    Item ba = item(b, a);
    Node p = Node.of("presence", "type", type);
    switch (type) {
      case "subscribe":
        ab.ask = !ba.from;
        ab.to |= ba.from;
        if (ba.from) { // already allowed: the server answers for the contact
          route(Node.of("presence", "type", "subscribed"), a, b);
        } else {
          route(p, b, a);
        }
        break;
      case "subscribed": // simplified: both sides become 'both'
        ab.to = ab.from = ba.to = ba.from = true;
        ab.ask = ba.ask = false;
        route(p, b, a);
        tell(a, b, false);
        tell(b, a, false);
        break;
      case "unsubscribe":
        ab.to = ab.ask = ba.from = false;
        route(p, b, a);
        tell(b, a, true);
        break;
      case "unsubscribed":
        ab.from = ba.to = ba.ask = false;
        route(p, b, a);
        tell(a, b, true);
        break;
      default:
        return;
    }
    for (String[] pair : new String[][] {{a, b}, {b, a}}) {
      Item it = roster(pair[0]).get(pair[1]);
      if (!it.to && !it.from && !it.ask) {
        roster(pair[0]).remove(pair[1]);
      }
      push(pair[0], pair[1]);
    }
    saveRosters();
  }

  // ---- rosters ----

  private Map<String, Item> roster(String owner) {
    return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<>());
  }

  private Item item(String owner, String contact) {
    return roster(owner).computeIfAbsent(contact, k -> new Item());
  }

  private static Node itemNode(String jid, Item it) {
    return Node.of("item", "jid", jid, "name", it == null ? null : it.name,
        "subscription", it == null ? "remove" : it.sub(), "ask", it != null && it.ask ? "subscribe" : null);
  }

  /** Roster push of one item to every session of its owner. */
  private void push(String owner, String contact) {
    for (XmppSession t : sessionsOf(owner, false)) {
      t.deliver(Node.of("iq", "type", "set", "id", "push" + ++ids, "from", owner, "to", t.jid)
          .add(Node.of("query", "xmlns", "jabber:iq:roster").add(itemNode(contact, roster(owner).get(contact))))
          .toString());
    }
  }

  private void saveRosters() {
    List<String> out = new ArrayList<>(List.of("# owner contact subscription(both|to|from|none) [ask=subscribe] [name]"));
    rosters.forEach((owner, items) -> items.forEach((c, it) -> out.add(owner + " " + c + " " + it.sub()
        + (it.ask ? " ask=subscribe" : "") + (it.name == null ? "" : " " + it.name))));
    Stubs.save(dir.resolve("roster.txt"), out);
  }

  // ---- iq ----

  private void iq(XmppSession s, Node iq, String type, String to) {
    boolean request = "get".equals(type) || "set".equals(type);
    Node q = iq.first();
    String ns = q == null || q.get("xmlns") == null ? "" : q.get("xmlns");
    if (to != null && isTransport(hostOf(to))) {
      if (request) {
        transportIq(s, iq, q, ns, hostOf(to));
      }
    } else if (to != null && to.contains("@") && !bare(to).equals(s.bare())) { // to another user
      XmppSession t = !local(s, to) ? null : session(to) != null ? session(to)
          : sessionsOf(bare(to), true).stream().findFirst().orElse(null);
      if (t != null) {
        t.deliver(stamp(iq, s.jid, t.jid));
      } else if (request) {
        s.write(error(iq, bare(to), s.jid, "service-unavailable"));
      }
    } else if (request) {
      String from = s.domain.equals(to) ? to : s.bare();
      boolean google = s.domain.equals("gmail.com");
      if (ns.equals("jabber:iq:roster")) {
        rosterIq(s, iq, q, from);
      } else if (q == null || google && (ns.equals("google:relay") || ns.equals("google:setting"))) {
        s.write(result(iq, from, s.jid, null));
      } else if (google && ns.equals("google:shared-status")) {
        String[] st = sharedStatus.getOrDefault(s.bare(), new String[] {"", ""});
        if (type.equals("set")) {
          // The stub keeps a single status and show per user: xa is turned into away, and any show
          // other than away or dnd is dropped. Google's shared status also kept per-show status
          // lists, which this stub does not.
          String show = q.kidText("show").replace("xa", "away");
          sharedStatus.put(s.bare(), new String[] {q.kidText("status"), show.matches("away|dnd") ? show : ""});
        }
        s.write(result(iq, from, s.jid, type.equals("set") ? null : Node.of("query", "xmlns", ns)
            .add(new Node("status").text(st[0])).add(new Node("show").text(st[1]))));
      } else if (google && ns.equals("google:mail:notify")) {
        s.write(result(iq, from, s.jid, mailbox(s, q.get("newer-than-time"))));
      } else {
        // A get or set in a namespace the stub does not handle gets feature-not-implemented here,
        // where XMPP servers normally answer with service-unavailable.
        s.write(error(iq, from, s.jid, "feature-not-implemented"));
      }
    }
  }

  private void rosterIq(XmppSession s, Node iq, Node q, String from) {
    String owner = s.bare();
    if (iq.get("type").equals("get")) {
      Node query = Node.of("query", "xmlns", "jabber:iq:roster");
      roster(owner).forEach((jid, it) -> query.add(itemNode(jid, it)));
      s.write(result(iq, from, s.jid, query));
      return;
    }
    s.write(result(iq, from, s.jid, null));
    for (Node n : q.kids) {
      String jid = n.get("jid") == null ? "" : bare(n.get("jid"));
      if (!jid.isEmpty() && !jid.equals(owner)) {
        if ("remove".equals(n.get("subscription"))) {
          roster(owner).remove(jid);
        } else {
          item(owner, jid).name = n.get("name") == null || n.get("name").isEmpty() ? null : n.get("name");
        }
        push(owner, jid);
      }
    }
    saveRosters();
  }

  // ---- gateway transports ----

  private void transportIq(XmppSession s, Node iq, Node q, String ns, String host) {
    String key = s.bare() + " " + host;
    String label = host.substring(0, 3).toUpperCase();
    if (!ns.equals("jabber:iq:register")) {
      s.write(error(iq, host, s.jid, "service-unavailable"));
    } else if (iq.get("type").equals("get")) {
      String[] reg = registrations.get(key);
      Node query = Node.of("query", "xmlns", ns).add(new Node("username").text(reg == null ? "" : reg[0]));
      if (s.emptyRegistration.remove(host)) { // the last set had no username or password
        s.write(Node.of("message", "from", host, "to", s.jid).add(new Node("subject").text(label + " registration"))
            .add(new Node("body").text("Please enter your " + label + " username and password.")).toString());
      } else {
        s.write(result(iq, host, s.jid, reg == null ? query.add(new Node("password")) : query.add(new Node("registered"))));
      }
    } else if (q.kid("remove") != null) { // fine whether registered or not
      registrations.remove(key);
      roster(s.bare()).remove(host);
      saveRegistrations();
      saveRosters();
      s.write(result(iq, host, s.jid, null));
    } else {
      String legacyUser = q.kidText("username");
      String legacyPassword = q.kidText("password");
      s.write(result(iq, host, s.jid, null));
      if (legacyUser.isEmpty() || legacyPassword.isEmpty()) {
        s.emptyRegistration.add(host);
        return;
      }
      s.emptyRegistration.remove(host);
      registrations.put(key, new String[] {legacyUser, legacyPassword});
      saveRegistrations();
      if (roster(s.bare()).get(host) == null || !roster(s.bare()).get(host).to) {
        s.deliver(stamp(Node.of("presence", "type", "subscribe"), host, s.jid));
      }
      // A legacy password of exactly "wrong" is the only one the stub refuses. Every other
      // non-empty password counts as a successful login, where a real gateway would check it
      // against the legacy network.
      if (legacyPassword.equals("wrong")) { // the legacy network refuses the login
        String reason = label + " login failed for " + legacyUser + ": wrong password";
        s.deliver(stamp(Node.of("message", "type", "error").add(new Node("body").text(reason))
            .add(Node.of("error", "code", "401", "type", "auth").add(Node.of("not-authorized", "xmlns", STANZAS))
                .add(Node.of("text", "xmlns", STANZAS).text(reason))), host, s.jid));
        return;
      }
      for (String line : Stubs.lines(dir.resolve("legacy-mail.txt"))) {
        String[] f = line.trim().split("\\s+", 4);
        if (f.length == 4 && f[0].matches("msn|yim") && host.startsWith(f[0] + ".") && f[1].equalsIgnoreCase(legacyUser)) {
          s.deliver(stamp(Node.of("message", "type", "headline")
              .add(new Node("body").text("From:" + f[2] + " Subject:" + f[3])), host, s.jid));
        }
      }
    }
  }

  /** The transport accepts any subscription and shows itself online. */
  private void transportPresence(XmppSession s, String type, String host) {
    if ("subscribe".equals(type) || "subscribed".equals(type)) {
      Item it = item(s.bare(), host);
      if (!it.to || !it.from) {
        it.to = it.from = true;
        push(s.bare(), host);
        saveRosters();
      }
      if (type.equals("subscribe")) {
        s.deliver(stamp(Node.of("presence", "type", "subscribed"), host, s.jid));
        s.deliver(stamp(new Node("presence"), host, s.jid));
      }
    } else if (type != null && type.startsWith("unsubscribe") && roster(s.bare()).remove(host) != null) {
      push(s.bare(), host);
      saveRosters();
    }
  }

  private void saveRegistrations() {
    List<String> out = new ArrayList<>(List.of("# owner transport legacyuser legacypassword"));
    registrations.forEach((k, v) -> out.add(k + " " + v[0] + " " + v[1]));
    Stubs.save(dir.resolve("registrations.txt"), out);
  }

  // ---- Gmail mail ----

  /**
   * Rereads gmail.txt when it changed (tab-separated: user tid date name address subject
   * snippet; a date that is not a number means the time the line was first read) and tells
   * online Gmail users about mail newer than what they have seen.
   */
  synchronized void pollMail() {
    Path file = dir.resolve("gmail.txt");
    long stamp = 0;
    try {
      stamp = Files.getLastModifiedTime(file).toMillis() ^ Files.size(file);
    } catch (IOException e) {
      // no mail file: no mail
    }
    if (stamp != mailStamp) {
      mailStamp = stamp;
      List<String[]> list = new ArrayList<>();
      for (String line : Stubs.lines(file)) {
        String[] f = Arrays.stream(Arrays.copyOf(line.split("\t", -1), 7)).map(x -> x == null ? "" : x.trim())
            .toArray(String[]::new);
        if (!f[2].matches("\\d+")) {
          f[2] = String.valueOf(firstSeen.computeIfAbsent(line, k -> System.currentTimeMillis()));
        }
        f[1] = f[1].matches("-?") ? Long.toHexString(Long.parseLong(f[2]) ^ line.hashCode()) : f[1];
        list.add(f);
      }
      list.sort(Comparator.comparingLong((String[] f) -> Long.parseLong(f[2])).reversed());
      mails = list;
    }
    for (XmppSession s : sessions) {
      long newest = mails.stream().filter(m -> m[0].equalsIgnoreCase(s.user)).mapToLong(m -> Long.parseLong(m[2]))
          .max().orElse(0);
      if (s.available && s.domain.equals("gmail.com") && newest > s.mailSeen) {
        s.mailSeen = newest;
        s.deliver(Node.of("iq", "type", "set", "id", "mail" + ++ids, "from", s.bare(), "to", s.jid)
            .add(Node.of("new-mail", "xmlns", "google:mail:notify")).toString());
      }
    }
  }

  /** The user's mail newer than the given time (ms), newest first. */
  private Node mailbox(XmppSession s, String newerThan) {
    long since = newerThan != null && newerThan.matches("\\d+") ? Long.parseLong(newerThan) : 0;
    Node box = Node.of("mailbox", "xmlns", "google:mail:notify", "result-time", String.valueOf(System.currentTimeMillis()));
    for (String[] m : mails) {
      long date = Long.parseLong(m[2]);
      if (m[0].equalsIgnoreCase(s.user) && date > since) {
        s.mailSeen = Math.max(s.mailSeen, date);
        // Each thread is reported as holding exactly one unread message from a single sender,
        // whatever the real thread held, unlike Gmail, which reported the actual message and
        // sender counts of the thread.
        box.add(Node.of("mail-thread-info", "tid", m[1], "date", m[2], "messages", "1")
            .add(new Node("senders").add(Node.of("sender", "name", m[3], "address", m[4], "unread", "1")))
            .add(new Node("subject").text(m[5])).add(new Node("snippet").text(m[6])));
      }
    }
    return box.set("total-matched", String.valueOf(box.kids.size()));
  }
}
