// Stand-in support (used by XmppStub, the stand-in chat servers): one XML element. It is read
// from the client's stream with javax.xml.stream and written back the way the client's small
// parser (XmlElement) needs: compact, no whitespace between tags, attributes always in single
// quotes, & < > ' " escaped, empty elements self-closed.
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class Node {
  final String name;
  final Map<String, String> attrs = new LinkedHashMap<>();
  final List<Node> kids = new ArrayList<>();
  String text = "";

  Node(String name) {
    this.name = name;
  }

  /** A new element with attribute pairs; a null value leaves that attribute out. */
  static Node of(String name, String... pairs) {
    Node n = new Node(name);
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      n.set(pairs[i], pairs[i + 1]);
    }
    return n;
  }

  Node set(String key, String value) {
    if (value == null) {
      attrs.remove(key);
    } else {
      attrs.put(key, value);
    }
    return this;
  }

  String get(String key) {
    return attrs.get(key);
  }

  Node first() {
    return kids.isEmpty() ? null : kids.get(0);
  }

  Node add(Node kid) {
    kids.add(kid);
    return this;
  }

  Node text(String t) {
    text = t == null ? "" : t;
    return this;
  }

  Node kid(String kidName) {
    for (Node k : kids) {
      if (k.name.equals(kidName)) {
        return k;
      }
    }
    return null;
  }

  String kidText(String kidName) {
    Node k = kid(kidName);
    return k == null ? "" : k.text.trim();
  }

  Node copy() {
    Node n = new Node(name).text(text);
    n.attrs.putAll(attrs);
    for (Node k : kids) {
      n.kids.add(k.copy());
    }
    return n;
  }

  /** Reads the element whose start tag the reader is on, up to and including its end tag. */
  static Node read(XMLStreamReader r) throws XMLStreamException {
    Node n = new Node(qname(r.getPrefix(), r.getLocalName()));
    for (int i = 0; i < r.getAttributeCount(); i++) {
      n.attrs.put(qname(r.getAttributePrefix(i), r.getAttributeLocalName(i)), r.getAttributeValue(i));
    }
    StringBuilder sb = new StringBuilder();
    while (true) {
      switch (r.next()) {
        case XMLStreamConstants.START_ELEMENT:
          n.kids.add(read(r));
          break;
        case XMLStreamConstants.CHARACTERS:
        case XMLStreamConstants.CDATA:
          sb.append(r.getText());
          break;
        case XMLStreamConstants.END_ELEMENT:
          n.text = sb.toString();
          return n;
        default:
      }
    }
  }

  private static String qname(String prefix, String local) {
    return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("<" + name);
    attrs.forEach((k, v) -> sb.append(' ').append(k).append("='").append(esc(v)).append('\''));
    if (kids.isEmpty() && text.isEmpty()) {
      return sb + "/>";
    }
    sb.append('>').append(kids.isEmpty() ? esc(text) : "");
    kids.forEach(sb::append);
    return sb + "</" + name + ">";
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
  }
}
