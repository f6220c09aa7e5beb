/*
 * Unit tests for XmlElement's parser and its escape helpers. parse returns an element tagged ROOT
 * whose children are the top-level elements in order, with the XML declaration skipped. Attributes
 * may use single or double quotes, text is trimmed, and findFirst searches the whole tree. Empty
 * or null input gives null, and an unfinished trailing tag is dropped while the complete elements
 * before it are kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class XmlElementTest {

    private static XmlElement child(XmlElement e, int i) {
        return (XmlElement) e.children.elementAt(i);
    }

    @Test
    public void parseBuildsTreeUnderRoot() {
        XmlElement root = XmlElement.parse("<?xml version='1.0'?> <iq type=\"result\" id='b1'>"
                + "<bind a='1'><jid>bob@x/r</jid></bind><x y=\"2\"/></iq><br/>");
        assertEquals("ROOT", root.tagName);
        assertEquals(2, root.children.size());
        XmlElement iq = child(root, 0);
        assertEquals("iq", iq.tagName);
        assertEquals("result", iq.attributes.get("type"));
        assertEquals("b1", iq.attributes.get("id"));
        assertEquals(2, iq.children.size());
        XmlElement bind = child(iq, 0);
        assertEquals("1", bind.attributes.get("a"));
        assertEquals("bob@x/r", child(bind, 0).text);
        // findFirst called on root reaches the jid two levels down and returns the very same
        // object.
        assertSame(child(bind, 0), root.findFirst("jid"));
        XmlElement x = child(iq, 1);
        assertEquals("x", x.tagName);
        assertEquals("2", x.attributes.get("y"));
        assertEquals(0, x.children.size());
        assertEquals("br", child(root, 1).tagName);
        assertEquals("hi there", child(XmlElement.parse("<body> hi there </body>"), 0).text);
    }

    @Test
    public void parseChildNamedLikeItsParent() {
        // "<ab>" inside "<a>" is neither taken as a nested "<a>" nor as its end, because tags
        // match by whole name.
        XmlElement a = child(XmlElement.parse("<a><ab>x</ab></a><b/>"), 0);
        assertEquals("x", child(a, 0).text);
        XmlElement m = XmlElement.parse("<m id='1'><f><m><b>hi</b></m><m/></f><b>yo</b></m><m id='2'/>");
        // m has two children, f and b: the inner m elements inside f do not end the outer m early.
        assertEquals(2, m.children.size());
        assertEquals("hi", child(child(child(child(m, 0), 0), 0), 0).text);
        assertEquals("yo", child(child(m, 0), 1).text);
    }

    @Test
    public void parseOfEmptyOrBrokenInput() {
        assertNull(XmlElement.parse(""));
        assertNull(XmlElement.parse(null));
        XmlElement root = XmlElement.parse("<a>1</a><b");
        assertEquals(1, root.children.size());
        assertEquals("1", child(root, 0).text);
    }

    @Test
    public void escapeAndUnescape() {
        assertEquals("&lt;a b=&apos;1&apos;&gt;&amp;&quot;", XmlElement.escape("<a b='1'>&\""));
        assertEquals("<a b='1'>&\"", XmlElement.unescape("&lt;a b=&apos;1&apos;&gt;&amp;&quot;"));
        // Unescaping is a single pass, so "&amp;lt;" becomes "&lt;" and is not decoded a second
        // time.
        assertEquals("&lt; x", XmlElement.unescape("&amp;lt; x"));
        // For the unknown entity "&b;" only the "&" is dropped.
        assertEquals("ab;", XmlElement.unescape("a&b;"));
    }
}
