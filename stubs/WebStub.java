// Stand-in for the web servers the client calls, chosen by the Host header:
// www.chatlink.example (ConnectionLogScreen.postLog, session stats), www.ipaddresslocation.org
// (IpAddressLocator), www.hadith-feed.example (DailyHadithLoader), translate.google.com
// (TranslateTask), updates.example (UpdateChecker) and, over HTTPS only, www.service.example
// (RegistrationTask, new IDs join the chat server's users). Anything else gets 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WebStub implements HttpHandler {
  private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
  private final Path dir;
  private final XmppStub xmpp;
  private final boolean secure;

  WebStub(Path dir, XmppStub xmpp, boolean secure) {
    this.dir = dir;
    this.xmpp = xmpp;
    this.secure = secure;
  }

  public void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
      String path = ex.getRequestURI().getPath();
      String body = new String(ex.getRequestBody().readAllBytes(), LATIN1);
      Map<String, String> query = form(ex.getRequestURI().getRawQuery());
      String page = secure ? (host.equals("www.service.example") && path.equals("/index.php") ? register(form(body)) : null)
          : host.equals("www.chatlink.example") && path.equals("/im/status.php") ? statusLog(query)
          : host.equals("www.ipaddresslocation.org") && path.equals("/my-ip-address.php")
              ? "<html><body><p>Your IP address is <strong>" + ex.getRemoteAddress().getAddress().getHostAddress()
                  + "</strong></p></body></html>"
          : host.equals("www.hadith-feed.example") && path.equals("/hadith/txtDailyHadith.php") ? hadith(String.valueOf(query.get("lang")))
          : host.equals("translate.google.com") && path.equals("/translate_t") ? translate(form(body))
          : host.equals("updates.example") && path.equals("/im/vers/app_ver") ? Stubs.read(dir.resolve("app_ver.txt")).trim()
          : host.equals("updates.example") && path.equals("/im/vers/new/app.jad") ? jad()
          : null;
      if (page == null) {
        reply(ex, 404, "text/plain", "Not found".getBytes(LATIN1));
      } else if (host.equals("translate.google.com")) {
        reply(ex, 200, "text/html; charset=ISO-8859-1", page.getBytes(LATIN1)); // the client reads bytes as chars
      } else {
        reply(ex, 200, path.endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor" : path.endsWith("app_ver") ? "text/plain"
            : "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      reply(ex, 500, "text/plain", "Error".getBytes(LATIN1));
    }
  }

  private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
    ex.getResponseBody().write(data);
  }

  /** a=1&b=2 into a map; the client does not always encode its values, so bad escapes stay as they are. */
  private static Map<String, String> form(String s) {
    Map<String, String> map = new HashMap<>();
    for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      try {
        value = URLDecoder.decode(value, LATIN1); // the client encodes the low byte of each char
      } catch (IllegalArgumentException e) {
        // keep it raw
      }
      map.putIfAbsent(key, value);
    }
    return map;
  }

  private String statusLog(Map<String, String> query) throws IOException {
    if (!"LOG".equals(query.get("action"))) {
      return null;
    }
    Files.writeString(dir.resolve("status.log"), query.getOrDefault("data", "") + "\n", StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    return "OK";
  }

  /** hadith-LANG.txt, one entry a line, tab-separated: heading title body commentary footer footer2. */
  private String hadith(String lang) {
    List<String> entries = Stubs.lines(dir.resolve("hadith-" + lang + ".txt"));
    if (!lang.matches("arb|eng") || entries.isEmpty()) {
      return null;
    }
    LocalDate today = LocalDate.now();
    String[] e = Arrays.copyOf(entries.get(today.getDayOfYear() % entries.size()).split("\t"), 6);
    String html = "<html><H1>" + e[0] + "</H1>\n<Date>" + today.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy",
        Locale.forLanguageTag(lang.equals("arb") ? "ar" : "en"))) + "</Date>\n<Title>" + e[1] + "</Title>\n<body>" + e[2]
        + "</body>\n<commentary>" + e[3] + "</commentary>\n<footer>" + e[4] + "</footer>\n<footer>" + e[5] + "</footer></html>";
    StringBuilder sb = new StringBuilder(); // Arabic goes out as &#NNNN; entities
    for (char c : html.toCharArray()) {
      sb.append(c < 128 || lang.equals("eng") ? String.valueOf(c) : c < 32768 ? "&#" + (int) c + ";" : "?");
    }
    return sb.toString();
  }

  /** Word by word from dictionary.txt ("from to word translation"), either direction. */
  private String translate(Map<String, String> form) throws IOException {
    String[] pair = form.getOrDefault("langpair", "en|en").split("\\|");
    String text = form.getOrDefault("text", "");
    Map<String, String> dict = new HashMap<>();
    for (String line : Stubs.lines(dir.resolve("dictionary.txt"))) {
      String[] f = line.trim().split("\\s+", 4);
      if (f.length == 4) {
        dict.putIfAbsent(f[0] + "|" + f[1] + "|" + f[2].toLowerCase(), f[3]);
        dict.putIfAbsent(f[1] + "|" + f[0] + "|" + f[3].toLowerCase(), f[2]);
      }
    }
    StringBuilder out = new StringBuilder();
    // Unlike the real translation service, which translates the whole text, only words listed in
    // dictionary.txt for the language pair are swapped, token by token, keeping spaces,
    // punctuation and a leading capital; every other word passes through unchanged.
    for (String token : text.split("(?<=\\s)|(?=\\s)")) {
      String word = token.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
      String tr = pair.length == 2 && !word.isEmpty() ? dict.get(pair[0] + "|" + pair[1] + "|" + word.toLowerCase()) : null;
      if (tr != null && Character.isUpperCase(word.charAt(0))) {
        tr = Character.toUpperCase(tr.charAt(0)) + tr.substring(1);
      }
      out.append(tr == null ? token : token.replace(word, tr));
    }
    return "<html><head><meta http-equiv='content-type' content='text/html; charset=ISO-8859-1'></head><body>"
        + "<form action='/translate_t' method='post'><textarea name='text'>" + html(text) + "</textarea>"
        + "<textarea name='gtrans' style='display:none'></textarea><div id='result_box'>"
        + "<textarea name='result' readonly>" + html(out.toString()) + "</textarea></div></form></body></html>";
  }

  private static String html(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private String jad() throws IOException {
    Path built = Path.of("target", "webuzztalk.jad");
    if (Files.exists(built)) {
      return Files.readString(built);
    }
    return "MIDlet-1: WeBuzzTalk,/imgs/logo.png,WeBuzzTalk\nMIDlet-Name: WeBuzzTalk\nMIDlet-Vendor: WeBuzz\n"
        + "MIDlet-Version: " + Stubs.read(dir.resolve("app_ver.txt")).trim() + "\nMIDlet-Jar-URL: webuzztalk.jar\n"
        + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
  }

  /** A new ID (the part before '@') joins the users of the chat server. */
  private String register(Map<String, String> form) throws IOException {
    String name = form.getOrDefault("username", "").trim().toLowerCase();
    name = name.indexOf('@') >= 0 ? name.substring(0, name.indexOf('@')) : name;
    String password = form.getOrDefault("password", "");
    String problem = !name.matches("[a-z0-9._-]+") ? "Please choose a username of letters and digits."
        : password.isEmpty() || !password.equals(form.get("password2")) ? "The passwords do not match."
        : !xmpp.addUser(name, password) ? "This username is already taken."
        : null;
    if (problem != null) {
      return "<html><body><script>alert('" + problem + "');</script></body></html>";
    }
    return "<html><body><h1>Registration Complete</h1><p>Welcome " + html(form.getOrDefault("name", name))
        + ", your ID " + name + "@" + XmppStub.MAIN + " is ready.</p></body></html>";
  }
}
