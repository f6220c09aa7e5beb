// Starts all the stand-ins for the servers the client talks to, in one JVM, on 127.0.0.1 only:
// the XMPP stand-in (XmppStub) on 5222 (plain) and 5223 (TLS), the web stand-in (WebStub) on 80
// (HTTP) and 443 (HTTPS, www.service.example). Argument: the data folder (default "stubs"),
// which holds the text data files and server.jks (password changeit). See start.sh.
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
  public static void main(String[] args) throws Exception {
    Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("JKS");
    try (InputStream in = Files.newInputStream(dir.resolve("server.jks"))) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

    XmppStub xmpp = new XmppStub(dir);
    xmpp.listen(new ServerSocket(5222, 50, lo));
    xmpp.listen(tls.getServerSocketFactory().createServerSocket(5223, 50, lo));

    HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
    http.createContext("/", new WebStub(dir, xmpp, false));
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
    HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/", new WebStub(dir, xmpp, true));
    https.setExecutor(Executors.newCachedThreadPool());
    https.start();
    System.out.println("stand-ins up: xmpp 5222/5223, http 80, https 443, data in " + dir);

    while (true) { // new Gmail mail is noticed within a second
      Thread.sleep(1000);
      xmpp.pollMail();
    }
  }

  /** The file's lines without blank lines and '#' comments; none if it is missing. */
  static List<String> lines(Path file) {
    List<String> out = new ArrayList<>();
    try {
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
        if (!line.isBlank() && !line.trim().startsWith("#")) {
          out.add(line);
        }
      }
    } catch (IOException e) {
      // a missing file is an empty one
    }
    return out;
  }

  static String read(Path file) throws IOException {
    return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
  }

  static void save(Path file, List<String> lines) {
    try {
      Files.write(file, lines, StandardCharsets.UTF_8);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
