import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Small string-based parser: each element holds a tag name, attributes, and either children or
 * plain text.
 */
public final class XmlElement {

    public String tagName;

    public String text;

    public Hashtable attributes;

    // all the children of this node/element.
    public Vector children;

    // create a new, empty element
    private XmlElement() {
        attributes = new Hashtable();
        children = new Vector();
    }

    // create a new element from an xml string
    private XmlElement(String xmlString) {
        this();
        tagName = extractTagName(xmlString);
        parseAttributes(xmlString);
        int i = xmlString.indexOf(">");
        // the group ends with its own closing tag, after any child's
        int n = !(xmlString.charAt(i - 1) == '/') ? xmlString.length()
                - tagName.length() - 3 : xmlString.length();
        // Example: "<a x='1'>hi</a>" has i = 8 and n = 11, so body is "hi". A tag ending in "/>"
        // gets an empty body.
        String body = xmlString.length() == i + 1 ? ""
                : xmlString.substring(i + 1, n).trim();
        parseChildren(body);
    }

    public static XmlElement parse(String xmlString) {
        if (xmlString == null || xmlString.equals(""))
            return null;
        // Drops an XML declaration up to and including "?>".
        if (xmlString.startsWith("<?"))
            xmlString = xmlString.substring(
                    xmlString.indexOf("?>") + 2, xmlString.length());
        xmlString = xmlString.trim();
        XmlElement root = new XmlElement();
        try {
            root.parseChildren(xmlString);
            
        } catch (StringIndexOutOfBoundsException ex) {
            // malformed input: keep whatever was parsed so far
        }
        // The returned node is synthetic; the document's top-level elements are its children.
        root.tagName = "ROOT";
        return root;
    }

    /**
     * Extracts the attributes from a node and stores them in a hashtable
     */
    private void parseAttributes(String xmlString) {
        int attributesStart = xmlString.indexOf(" ");
        int attributesEnd = xmlString.indexOf(">");
        // Attributes are read only when a space comes before the first '>'.
        if (attributesStart >= 0 && attributesStart <= attributesEnd) {
            String attribute = xmlString.substring(attributesStart + 1,
                    xmlString.indexOf(">")).trim();
            if (attribute.endsWith("/"))
                attribute = attribute.substring(0, attribute.length()
                        - 1);
            // and repeat as long as there are attributes
            while (!attribute.equals("")) {
                // name is what's before =
                String name = attribute.substring(0, attribute.indexOf("=")).trim();

                // value is what s between " "
                int firstQuote = attribute.indexOf("\"");
                int secondQuote;
                // The value is in whichever quote, double or single, comes first.
                if (firstQuote < 0 || (attribute.indexOf("'") >= 0
                        && attribute.indexOf("'") < firstQuote)) {
                    firstQuote = attribute.indexOf("'");
                    secondQuote = attribute.indexOf("'", firstQuote + 1);
                }
                else
                    secondQuote = attribute.indexOf("\"", firstQuote + 1);
                String value = attribute
                        .substring(++firstQuote, secondQuote);

                // add the attribute in the hashtable
                attributes.put(name, value);

                // cut off the current attribute
                attribute = attribute.substring(
                        secondQuote + 1, attribute
                                .length()).trim();
            } // end of while
        } // end of if
    } // end of method

    /**
     * creates the DOM tree
     */
    private void parseChildren(String xmlString) {
        // there are two kind of groups (tags)
        // 1. <TAG [attributes]>...</TAG>
        // 2. <TAG [attributes]/>
        // to make it easy, just get the first tag and parse the latter
        // so you can parse childs in childs recursively
        // so that our tags structure looks like:
        // { {TAG} {TAG} {TAG} }
        int groupEnd;
        // the body of a group
        String group;
        String name;
        // Text without '<' is stored as text, and no children are made.
        if (xmlString.indexOf("<") < 0) {
            text = xmlString;
            return;
        }
        while (!xmlString.equals("")) {
            // get the opening tag's name
            name = extractTagName(xmlString);

            // is the current node "plain" or does it contain others
            if (xmlString.charAt(xmlString.indexOf(">") - 1) != '/'
                    && xmlString.indexOf("</" + name + ">") >= 0) {
                // it contains another tag, so the childs end at </.....>
                groupEnd = xmlString.indexOf("</" + name + ">");
                // each element of the same name opened inside closes first
                int open = xmlString.indexOf("<" + name, 1);
                while (open >= 0 && open < groupEnd) {
                    char c = xmlString.charAt(open + name.length() + 1);
                    if ((c == ' ' || c == '>')
                            && xmlString.charAt(xmlString.indexOf(">", open) - 1) != '/'
                            && xmlString.indexOf("</" + name + ">", groupEnd + 1) >= 0)
                        groupEnd = xmlString.indexOf("</" + name + ">", groupEnd + 1);
                    open = xmlString.indexOf("<" + name, open + 1);
                }
                groupEnd += name.length() + 3;
            }
            else // there's no other tag inside (it may contain text, though)
                groupEnd = xmlString.indexOf(">") + 1; // the body ends with
            // >
            group = xmlString.substring(0, groupEnd);
            children.addElement(new XmlElement(group));
            // Each pass removes one sibling group until the string is empty.
            xmlString = xmlString.substring(group.length(), xmlString
                    .length()).trim();
        } // end of while
    } // end of method

    /**
     * Searches all descendants depth first, not this node itself; a match comes before its own
     * descendants.
     */
    public final Vector findAll(String name) {
        Vector matches = new Vector();
        for (int i = 0; i < children.size(); i++) {
            if (((XmlElement) children.elementAt(i)).tagName
                    .equals(name))
                matches.addElement(children.elementAt(i));
            Vector grandChilds = ((XmlElement) children.elementAt(i))
                    .findAll(name);
            appendAll(grandChilds, matches);
        }
        return matches;
    }

    /**
     * Builds the full match list before taking the first one.
     */
    public final XmlElement findFirst(String name) {
        Vector matches = findAll(name);
        if (matches.size() == 0)
            return null;
        else
            return (XmlElement) matches.elementAt(0);
    }

    public final boolean hasMatch(String name) {
        Vector matches = findAll(name);
        if (matches.size() == 0)
            return false;
        else
            return true;
    }

    /**
     * returns the tag's name for a given xml string.
     */
    private static String extractTagName(String xmlString) {
        int tagEnd = xmlString.indexOf(">");
        int firstSpace = xmlString.indexOf(" ");
        // The name ends at the first space or '>', whichever comes first; a trailing '/' is
        // dropped. Example: "<br/>" gives "br".
        int tagNameEnd = tagEnd < firstSpace || firstSpace < 0 ? tagEnd
                : firstSpace;
        return xmlString.substring(1,
                xmlString.charAt(tagNameEnd - 1) == '/' ? tagNameEnd - 1
                        : tagNameEnd);
    }

    private static void appendAll(Vector addwhat, Vector addto) {
        for (int i = 0; i < addwhat.size(); i++)
            addto.addElement(addwhat.elementAt(i));
    }

    /**
     * Attribute order follows the Hashtable enumeration; values are written in single quotes.
     */
    public final String toString() {
        String output = "<" + tagName;
        if (attributes.size() != 0) {
            Enumeration keys = attributes.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                output += " " + key + "='" + attributes.get(key) + "'";
            }
        }
        output += ">";
        if (children.size() != 0) {
            output += "\n";
            for (int i = 0; i < children.size(); i++)
                output += "  " + children.elementAt(i).toString() + "\n";
        }
        else
            output += text;
        output += "</" + tagName + ">";
        return output;
    }

    /**
     * Each character in test maps to the entity at the same index in replace. Example: "a<b" gives
     * "a&lt;b".
     */
    public static String escape(String text) {
        String test = "<>&'\"";
        String replace[] = new String[] { "&lt;", "&gt;", "&amp;", "&apos;",
                "&quot;" };
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int rep = test.indexOf(c);
            if (rep != -1)
                result.append(replace[rep]);
            else
                result.append(c);
        }
        return result.toString();
    }

    public static String unescape(String text) {
        String test = "<>&'\"'";
        String replace[] = new String[] { "&lt;", "&gt;", "&amp;", "&apos;",
                "&quot;" };
        StringBuffer result = new StringBuffer();
        int in;
        // Each entity is decoded once: "&amp;lt;" gives "&lt;", not "<". An unknown '&' is dropped
        // and scanning goes on after it.
        while ((in = text.indexOf('&')) != -1) {
            result.append(text.substring(0, in));
            String subtext = text.substring(in);
            boolean found = false;
            int i = 0;
            do {
                if (subtext.startsWith(replace[i]))
                    found = true;
                else
                    i++;
            }
            while (!found && i < replace.length);
            if (found) {
                result.append(test.charAt(i));
                text = subtext.substring(replace[i].length());
            }
            else {
                System.err.println("Parsing error: wrong escape character");
                text = subtext.substring(1);
            }
        }
        result.append(text);
        return result.toString();
    }
}
