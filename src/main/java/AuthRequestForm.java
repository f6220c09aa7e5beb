/*
 * Handles an incoming subscription request from a contact. For transport addresses the constructor
 * accepts at once, sending a subscribed presence followed by its own subscribe request, and shows
 * nothing. For other contacts it plays a ring tone and shows a form whose Add and Deny commands
 * send the matching presence pair and then return the display to the previous screen. Every
 * address put into these stanzas is passed through attribute escaping first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Authorization request form
 */
public final class AuthRequestForm implements CommandListener {
    /**
     * Previous screen
     */
    private Displayable previous;

    /**
     * Add Command
     */
    private Command addCommand;

    /**
     * Deny Command
     */
    private Command denyCommand;

    /**
     * Form
     */
    private Form form;

    /**
     * XMPP Client
     */
    private XmppConnection client;
    
    /**
     * Display
     */
    private Display display;
    
    /**
     * Contact ID
     */
    private String contactId;
    
    /**
     * ID
     */
    private String fromId;
    
    /**
     * Constructor of AuthRequestForm
     * @param d Display
     * @param c Client
     * @param p Displayable
     * @param to Contact ID
     * @param from ID
     */
    public AuthRequestForm(Display d, XmppConnection c, Displayable p,
    		String to, String from) {
    	previous = p;
    	// The equality checks cover the bare transport addresses, because getTransportFlag only
    	// counts a domain found after position 0.
    	if ((getTransportFlag(to) == 1) ||
    			to.equals("yim.im-domain.example") ||
    			to.equals("msn.im-domain.example") || to.equals("aim.im-domain.example") ||
    			to.equals("icq.im-domain.example")) {
        	String msg = "<presence to=\"" + escapeAttribute(to) + "\" type=\"subscribed\"/>" +
        		"<presence from=\"" + escapeAttribute(from) + "\" to=\"" + escapeAttribute(to) + "\" type=\"subscribe\"/>";
        	// Returns before any field is set or a form is built, so commandAction is never
        	// reached for this instance.
        	c.send(msg);	   		
	    	return;
    	}
    	c.getLogScreen().getContactListScreen().playMidi("/imgs/ring.mid");
	    form = new Form("Request");
	    form.append(new StringItem("User " + to + " requests authorization. " +
	    		"Add user to your contact list?", null));

	    addCommand = new Command("Add", Command.EXIT, 0);
	    denyCommand = new Command("Deny", Command.OK, 0);	   	
	    form.addCommand(addCommand);
	    form.addCommand(denyCommand);
	    form.setCommandListener(this);
	    // commandAction reads these fields to build its reply, so they must stay set for as long
	    // as the form is shown.
	    contactId = to;
	    fromId = from;
	    display = d;
	    client = c;
	    d.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
    	if (c.equals(addCommand)) {
    		// Accepting sends subscribed so the contact can see our presence, then subscribe to
    		// ask for theirs.
    		String msg = "<presence to=\"" + escapeAttribute(contactId) + "\" type=\"subscribed\"/>" +
			"<presence from=\"" + escapeAttribute(fromId) + "\" to=\"" + escapeAttribute(contactId) + "\" type=\"subscribe\"/>"          
			;
    		client.send(msg);	
    		display.setCurrent(previous);
    		return;
    	}
    	if (c.equals(denyCommand)) {
    		// Denying sends the unsubscribed and unsubscribe counterparts of the accept pair.
    		String msg = "<presence to=\"" + escapeAttribute(contactId) + "\" type=\"unsubscribed\"/>" +
			"<presence from=\"" + escapeAttribute(fromId) + "\" to=\"" + escapeAttribute(contactId) + "\" type=\"unsubscribe\"/>"          
			;
    		client.send(msg);	
    		display.setCurrent(previous);
    		return;
    	}
    }
    /**
     * Escape a value for use inside an XML attribute
     * @param s The value
     * @return The escaped value
     */
    private static String escapeAttribute(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        // Each of the five XML special characters becomes its entity, so a&"b becomes
        // a&amp;&quot;b; every other character is copied unchanged.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Get the transportation flag
     * @param jabberID The JABBER ID
     * @return 1 if the ID belongs to a transport, otherwise 0
     */
    public static int getTransportFlag(String jabberID) {
        int i = 0;
        if ((jabberID.indexOf("msn.im-domain.example") > 0)
                || (jabberID.indexOf("yim.im-domain.example") > 0) 
                || (jabberID.indexOf("aim.im-domain.example") > 0) 
                || (jabberID.indexOf("icq.im-domain.example") > 0)) {
        	i = 1;
        }
        return i;
    }
}
