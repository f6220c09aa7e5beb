/*
 * Opens the main XMPP session, registers or removes each of four gateway transports (msn, yim,
 * aim, icq) according to the account flags, then runs a polling loop that sends each incoming
 * packet to the contact list, mailbox or alert screens. The constructor works in a fixed order:
 * the inherited connection opens, the four transport steps each send one request and read one
 * reply, and the two extra StanzaReader connections open. Any failure there logs a message and
 * returns before start is called. run then sends presence and a roster request, shows the contact
 * list and loops until closed is set. onClose sends a removal request to each enabled transport.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Relies on inherited state: closed ends the read loop, reading holds it in the idle branch,
 * inputStream is polled for data, and all traffic goes through send and the two read methods. In
 * the constructor and connectService, each send is followed by one readNonEmptyStanza call whose
 * result is taken as the reply.
 */
public final class GatewaySession extends XmppConnection {
    /**
     * Created only when getGmailFlag is above 0 and setup reaches that step; run starts it under
     * the same flag test.
     */
    private StanzaReader gmailConnection = null;
    /**
     * Created only when getFacebookFlag is above 0 and the first reader opened without closing;
     * started in run under the same flag test.
     */
    private StanzaReader facebookConnection = null;

    /**
     * Each transport step follows one pattern: a jabber:iq:register set with escaped credentials
     * when its flag is above 0, otherwise a remove request. A reply is read before the next step,
     * so the steps run strictly in msn, yim, aim, icq order and then the two readers are opened.
     */
    public GatewaySession(ConnectionLogScreen logScreen) {
        super(logScreen, "im-server.example", "im-domain.example", 5222);
        // If the superclass constructor left the connection closed, no transport step runs,
        // nothing is logged here and start is not called.
        if (isClosed()) {
            return;
        }

        // Every exception thrown below, including those from connectService, lands in the single
        // catch, which stops the remaining steps.
        try {
        	
        if(logScreen.getSettings().getMsnFlag() > 0){

                // Username and password are escaped so characters such as & or < in them cannot
                // break the XML.
                send("<iq type='set' to='msn.im-domain.example'>" +
                "<query xmlns='jabber:iq:register'><username>" +
                escape(logScreen.getSettings().getMsnUsername()) + 
                "</username><password>" +
                escape(logScreen.getSettings().getMsnPassword()) + "</password></query></iq>");

                // The first child of the returned element is treated as the server's reply in the
                // checks below.
                XmlElement iq = readNonEmptyStanza();

                // A failure element ends setup with "Authorization error", which the catch logs.
                if (((XmlElement) iq.children.elementAt(0)).tagName.equals("failure")) {
                    throw new Exception("Authorization error");
                }

                // Both result and error replies go to connectService, which turns an error into a
                // service-unavailable exception, so only a result leads on to its follow-up query.
                // A reply with no type attribute, or any other type, skips connectService and
                // setup moves to the next transport.
                if ((((XmlElement) iq.children.elementAt(0)).attributes.get("type") != null) &&
                (((XmlElement) iq.children.elementAt(0)).attributes.get("type").equals("result") ||
                ((XmlElement) iq.children.elementAt(0)).attributes.get("type").equals("error"))
               ) {
                    connectService("Windows Live Messenger",
                                   (XmlElement) iq.children.elementAt(0));
                }
                
            } else {
            	// A flag of 0 sends a remove request for this transport, with the stored username
            	// as the from attribute.
            	send("<iq type='set' from='" + escape(logScreen.getSettings().getMsnUsername()) + 
            	"' to='msn.im-domain.example' id='unregGateway'><query xmlns='jabber:iq:register'><remove/></query></iq>");
                XmlElement iq = readNonEmptyStanza();        

                // Unlike the registration branch, this checks the returned element's own tag, not
                // its first child; any reply other than failure lets setup continue.
                if (iq.tagName.equals("failure")) {
                    throw new Exception("un-register gateway error");
                }

            }

            /*yahoo*/

            if (logScreen.getSettings().getYahooFlag()
                 > 0) {
				
                    send("<iq type='set' to='yim.im-domain.example'>" +
                    "<query xmlns='jabber:iq:register'><username>" +
                    escape(logScreen.getSettings().getYahooUsername()) + 
                    "</username><password>" +
                    escape(logScreen.getSettings().getYahooPassword()) + "</password></query></iq>");

                    // Same reply handling as the msn step: the first child is checked for failure,
                    // then for a result or error type.
                    XmlElement iq = readNonEmptyStanza();

                    if (((XmlElement) iq.children.elementAt(0)).tagName.equals(
                                 "failure")) {
                        throw new Exception("Authorization error");
                    }

                    if ((((XmlElement) iq.children.elementAt(0)).attributes.get("type") !=
                         null) &&
                        (((XmlElement) iq.children.elementAt(0)).attributes.get(
                                 "type").equals("result") ||
                         ((XmlElement) iq.children.elementAt(0)).attributes.get(
                                 "type").equals("error"))) {
                         // Waits one second before connectService sends its follow-up query; of
                         // the four transports only yim pauses here.
                         Thread.sleep(1000);
                        connectService("Yahoo! Messenger",
                                       (XmlElement) iq.children.elementAt(0));
                    }    
                
            } else {

                send("<iq type='set' from='" + escape(logScreen.getSettings().getYahooUsername()) + 
                "' to='yim.im-domain.example' id='unregGateway'>" + 
                "<query xmlns='jabber:iq:register'><remove/></query></iq>");
                XmlElement iq = readNonEmptyStanza();

                if (iq.tagName.equals("failure")) {
                    throw new Exception("un-register gateway error");
                }                

            }

            /*AIM*/

            if (logScreen.getSettings().getAimFlag() 
                 > 0) {

                    // Same request shape as the msn and yim steps, addressed to the aim transport
                    // host.
                    send("<iq type='set' to='aim.im-domain.example'>" +
                    "<query xmlns='jabber:iq:register'><username>" +
                    escape(logScreen.getSettings().getAimUsername()) + 
                    "</username><password>" +
                    escape(logScreen.getSettings().getAimPassword()) + "</password></query></iq>");
                    
                    XmlElement iq = readNonEmptyStanza();

                    if (((XmlElement) iq.children.elementAt(0)).tagName.equals(
                                 "failure")) {
                        throw new Exception("Authorization error");
                    }

                    if ((((XmlElement) iq.children.elementAt(0)).attributes.get("type") !=
                         null) &&
                        (((XmlElement) iq.children.elementAt(0)).attributes.get(
                                 "type").equals("result") ||
                         ((XmlElement) iq.children.elementAt(0)).attributes.get(
                                 "type").equals("error"))) {
                        // connectService maps the name "AOL" to the aim transport host; the name
                        // also appears in its log line and error text.
                        connectService("AOL",
                                       (XmlElement) iq.children.elementAt(0));
                    }
                
            } else {

                send("<iq type='set' from='" + escape(logScreen.getSettings().getAimUsername()) +
                     "' to='aim.im-domain.example' id='unregGateway'>" +
                     "<query xmlns='jabber:iq:register'><remove/></query></iq>");
                XmlElement iq = readNonEmptyStanza();

                if (iq.tagName.equals("failure")) {
                    throw new Exception("un-register gateway error");
                }

            }

            /*ICQ*/

            if (logScreen.getSettings().getIcqFlag() 
                 > 0) {

                    send("<iq type='set' to='icq.im-domain.example'>" +
                    "<query xmlns='jabber:iq:register'><username>" +
                    escape(logScreen.getSettings().getIcqUsername()) + 
                    "</username><password>" +
                    escape(logScreen.getSettings().getIcqPassword()) + "</password></query></iq>");

                    XmlElement iq = readNonEmptyStanza();

                    if (((XmlElement) iq.children.elementAt(0)).tagName.equals(
                                 "failure")) {
                        throw new Exception("Authorization error");
                    }

                    if ((((XmlElement) iq.children.elementAt(0)).attributes.get("type") !=
                         null) &&
                        (((XmlElement) iq.children.elementAt(0)).attributes.get(
                                 "type").equals("result") ||
                         ((XmlElement) iq.children.elementAt(0)).attributes.get(
                                 "type").equals("error"))) {
                        // The name must match one of the four strings connectService tests, or
                        // that method sends its query with an empty to attribute.
                        connectService("ICQ",
                                       (XmlElement) iq.children.elementAt(0));
                    }
                
            } else {

                send("<iq type='set' from='" + escape(logScreen.getSettings().getIcqUsername()) +
                     "' to='icq.im-domain.example' id='unregGateway'>" +
                     "<query xmlns='jabber:iq:register'><remove/></query></iq>");

                // As in the other removal branches, only a failure tag on the returned element
                // stops setup.
                XmlElement iq = readNonEmptyStanza();
               if (iq.tagName.equals("failure")) {
                    throw new Exception("un-register gateway error");
                }

            }
            // getGmailFlag and getFacebookFlag gate the two extra readers. They are only created
            // here, and run() starts them. A closed reader throws an exception with no message, so
            // the catch logs nothing for it.
            if(logScreen.getSettings().getGmailFlag() > 0){
                // This reader uses port 5223, while the second reader and the main session use
                // 5222.
                gmailConnection = new StanzaReader(logScreen, "talk.google.com", "gmail.com", 5223);
                if(gmailConnection.isClosed()){
                    throw new Exception();
                }
            }
            
            if(logScreen.getSettings().getFacebookFlag() > 0){
                // Reached only after the first reader, if enabled, opened without closing; a
                // closed first reader means this one is never created.
                facebookConnection = new StanzaReader(logScreen, "chat.facebook.com", "chat.facebook.com", 5222);
                if(facebookConnection.isClosed()){
                    throw new Exception();
                }
            }

        } catch (Exception ex) {
            // Null and empty messages are not logged; for example, connectService rethrowing an
            // empty message body ends setup with no log line at all.
            if (ex.getMessage() != null && !ex.getMessage().equals("")) {
                logScreen.log(ex.getMessage());
            }
            // Returning here skips the success log and the start call below.
            return;
        }
        
        // Reached only when every transport step and every enabled reader completed without an
        // exception.
        logScreen.log("Successfully connected with "+logScreen.getSettings().getJid());
        start();
    }

    /**
     * Sends the initial presence and roster request, shows the contact list and starts the enabled
     * readers, then polls. When input is waiting it reads one stanza and handles each child packet
     * in turn; otherwise it may resend presence and then sleeps.
     */
    public final void run() {
        // Presence codes map 1 to away, 2 to xa, 3 to dnd and 4 to invisible; any other code
        // leaves the show element empty, so code 0 sends <show></show>.
        String presVal = "";

        if (logScreen.getSettings().getPresenceCode() == 1) {
            presVal = "away";
        }
        if (logScreen.getSettings().getPresenceCode() == 2) {
            presVal = "xa";
        }
        if (logScreen.getSettings().getPresenceCode() == 3) {
            presVal = "dnd";
        }
        if (logScreen.getSettings().getPresenceCode() == 4) {
            presVal = "invisible";
        }
        // Only these two sends depend on closed; the contact list is still shown and the readers
        // started when it is set, and the loop below then does not run.
        if (!closed) {
            send("<presence><show>" + presVal + "</show><status>" +
                 escape(logScreen.getSettings().getStatus()) + "</status></presence>");

            // The roster reply is recognised in the loop by its jabber:iq:roster query namespace,
            // not by this id.
            send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
        }
        
        // Set only here and after each presence resend, so incoming traffic never pushes the
        // ten-minute timer back.
        long lastActivity = new Date().getTime();
        
        logScreen.showContactList(this);
        // Tests the same flags the constructor used; the reader fields are non-null only when
        // those flags were above 0 there.
        if(logScreen.getSettings().getGmailFlag() > 0){
            gmailConnection.start();    
        }
        if(logScreen.getSettings().getFacebookFlag() > 0){
            facebookConnection.start();    
        }
        
        // The JID must contain '@' for this substring; the title uses the part before it, so
        // "user@host" gives "Contact list of user".
        logScreen.getContactListScreen().getContactList().setTitle
        ("Contact list of " + logScreen.getSettings().getJid().substring(0, logScreen.getSettings().getJid().indexOf("@")));
        
        // counter 1 means the wait alert is not raised; 2 means it was just shown for a transport
        // subscription request.
        int counter = 1;
        Alert w = new Alert("","Please wait while adding your contacts....",
                            null, AlertType.INFO);
        while (!closed) {
            try {
                // Reads only when bytes are waiting and the inherited reading flag is clear;
                // otherwise the idle branch runs, which never reads input.
                if (inputStream.available() > 0 && !reading) {
                    XmlElement stanza = readStanza();
                    String from;
                    // A null stanza is turned into an exception so it takes the same path as read
                    // errors: the log is cleared, closed and saveRequested are set and the loop
                    // ends.
                    if (stanza == null) {
                        throw new NullPointerException();
                    }

                    // The returned element is a container whose children are the individual
                    // packets; an empty container is skipped.
                    if (stanza.children.size() == 0) {
                        continue;
                    }
                    for (int i = 0; i < stanza.children.size(); i++) {
                        XmlElement packet = (XmlElement) stanza.children.elementAt(i);
                        // skip is reset for each packet and set only by the roster handling below.
                        boolean skip = false;
                        // from is lowercased so the host tests below ignore case; a missing from
                        // becomes "" and matches none of them.
                        from = (((XmlElement) stanza.children.
                                  elementAt(
                                          i)).attributes.get("from") != null) ?
                                ((String) ((XmlElement) stanza.children.
                                           elementAt(
                                                   i)).attributes.get("from")).
                                toLowerCase() :
                                "";

                        /*msn*/
                        if ((logScreen.getSettings().getMsnFlag()
                                  == 0) &&
                            (from.indexOf("msn.im-domain.example") >= 0)) {
                            // Packets from a transport whose flag is 0 are dropped before any
                            // roster, presence or message handling; the same test follows for the
                            // yim, aim and icq hosts.
                            continue;
                        }

                        /*yim*/
                        if ((logScreen.getSettings().getYahooFlag() == 0) &&
                            (from.indexOf("yim.im-domain.example") >= 0)) {
                            continue;
                        }

                        /*aol*/
                        if ((logScreen.getSettings().getAimFlag() == 0) &&
                            (from.indexOf("aim.im-domain.example") >= 0)) {
                            continue;
                        }

                        /*icq*/
                        if ((logScreen.getSettings().getIcqFlag() == 0) &&
                            (from.indexOf("icq.im-domain.example") >= 0)) {
                            continue;
                        }

                        // A roster result must have a jabber:iq:roster query as its first child;
                        // its item children are loaded into the contact list.
                        if (packet.tagName.equals("iq") &&
                            (packet.children.size() > 0)) {
                            XmlElement tmp =
                                    (XmlElement) packet.children.elementAt(
                                    0);
                            if ((tmp.tagName.equals("query")) &&
                                (tmp.attributes.get("xmlns") != null) &&
                                (((String) tmp.attributes.get("xmlns")).
                                 equals("jabber:iq:roster"))) {

                                Vector subtag = tmp.findAll("item");
                                // The packet's to attribute is stored as the contact list name;
                                // the idle branch later uses it as the from of resent presence.
                                logScreen.getContactListScreen().setName((String) packet.attributes.
                                           get(
                                                   "to"));
                                for (int r = 0; r < subtag.size(); r++) {
                                    XmlElement item =
                                            (XmlElement) subtag.elementAt(r);
                                    // Each roster item is expected to carry a jid attribute; it is
                                    // lowercased before matching and storing.
                                    String jid =
                                            item.attributes.get("jid").toString().
                                            toLowerCase();
                                    // Items on a disabled transport are skipped. indexOf must be
                                    // above 0 here, unlike the from tests, so the host has to
                                    // follow at least one character, as in "user@host"; a jid that
                                    // begins with the transport host is not skipped by this test.
                                    if (((logScreen.getSettings().getMsnFlag() ==
                                          0) &&
                                         (jid.indexOf("msn.im-domain.example") > 0)) ||
                                        ((logScreen.getSettings().getYahooFlag() ==
                                          0) &&
                                         (jid.indexOf("yim.im-domain.example") > 0)) ||
                                        ((logScreen.getSettings().getAimFlag() ==
                                          0) &&
                                         (jid.indexOf("aim.im-domain.example") > 0)) ||
                                        ((logScreen.getSettings().getIcqFlag() ==
                                          0) &&
                                         (jid.indexOf("icq.im-domain.example") > 0)
                                        )) {
                                        // Later items in the same roster are still processed, but
                                        // skip stops the rest of this packet's handling once the
                                        // item loop ends.
                                        skip = true;
                                        continue;
                                    }

                                    // A missing name attribute becomes an empty nickname, and the
                                    // contact is still added.
                                    String nickname =
                                            (item.attributes.get("name") !=
                                             null) ?
                                            (String) item.attributes.get("name") :
                                            "";
                                    // An item is added when subscription is both or ask is
                                    // subscribe. An item matching both tests calls updateContact
                                    // twice.
                                    if ((item.attributes.get("subscription") !=
                                         null) &&
                                        item.attributes.get("subscription").
                                        equals("both")) {
                                        logScreen.getContactListScreen().getContacts().updateContact(
                                                ((String) item.attributes.get(
                                                         "jid")).
                                                toLowerCase(), nickname, null,
                                                null);
                                    }

                                    if ((item.attributes.get("ask") != null) &&
                                        item.attributes.get("ask").equals(
                                                "subscribe")) {
                                        logScreen.getContactListScreen().getContacts().
                                                updateContact(
                                                        ((String) item.
                                                         attributes.get("jid")).
                                                        toLowerCase(), nickname,
                                                null, null);
                                    }

                                }
                            }
                        }
                        // Only roster packets that contained a filtered item reach this continue.
                        if (skip) {
                            continue;
                        }

                        if (packet.tagName.equals("presence") ||
                            packet.tagName.equals("message")) {
                            if (packet.tagName.equals("presence")) {
                                if (packet.attributes.get("type") != null &&
                                packet.attributes.get("type").equals("subscribe") ) {
                                    // When getTransportFlag returns 1 for the sender, the wait
                                    // alert is shown with a 20000 ms timeout and counter moves to
                                    // 2. After the form is built, the timeout is cut to 1 ms and
                                    // counter returns to 1, so the next such request shows the
                                    // alert again.
                                    if(AuthRequestForm.getTransportFlag((String)packet.attributes.get("from")) == 1 ){
									if(counter == 1){
                                    w.setTimeout(20000);
									counter = 2; 
                                    logScreen.getDisplay().setCurrent
                                    (w);
									}
									}
                                    	// Opens the form for this subscribe presence only.
                                    	new AuthRequestForm(logScreen.getDisplay(),
												this,
												logScreen.getDisplay().getCurrent(),
                                                                    (String) packet.attributes.
                                                                    get("from"),
                                                                    logScreen.getSettings().getJid());
										if(counter == 2){
										w.setTimeout(1);
										counter = 1;
									}   								
									}

                            }

                            // type, when present, takes precedence over the show element in the
                            // presence update below.
                            String type;
                            if ((type = (String) packet.attributes.get("type")) !=
                                null) {
                                if (type.equals("error")) {

                                }
                            }
							
							    String statusText;
                                if (!packet.tagName.equals("message")) {
                                    // Order of precedence: the type attribute, then the show
                                    // element's text, then "". A presence with type "unavailable"
                                    // therefore stores "unavailable" even if it also has a show
                                    // child.
                                    String show =
                                            type !=
                                            null ?
                                            type :
                                            packet.findFirst("show") != null ?
                                            packet.findFirst("show").text :
                                            "";
                                    // statusText stays null when the presence has no status
                                    // element.
                                    statusText =
                                            packet.findFirst("status") ==
                                            null ? null :
                                                    packet.findFirst("status").
                                                    text;
                                    String nickname = "";
                                    String photohash = "";
                                    if (!packet.tagName.equals("message")) {
                                        int size = packet.children.size();

                                        // Nickname is searched only when the presence has at least
                                        // three children; each child's subtree is searched, and
                                        // once nickname holds a non-empty value later children are
                                        // not consulted.
                                        if (size >= 3) {
                                            for (int r = 0; r < size; r++) {
                                                XmlElement item = (XmlElement)packet.
                                                        children.
                                                        elementAt(r);
                                                if ((nickname.equals("")) &&
                                                    (item.findFirst("nickname") !=
                                                     null)) {
                                                    nickname = item.findFirst("nickname").
                                                            text;
                                                }
                                                if ((photohash.equals("")) &&
                                                    (item.findFirst("hash") !=
                                                     null)) {
                                                    photohash = item.findFirst("hash").
                                                            text;
                                                }
                                            }
                                        }

                                    }
                                    // Every presence reaching here updates the contact keyed by
                                    // its lowercased from attribute, subscribe presences included,
                                    // so the packet must carry a from attribute.
                                    logScreen.getContactListScreen().getContacts().updateContact
                                    (((String) packet.attributes.
                                      get(
                                              "from")).toLowerCase(), nickname,
                                     show,
                                     statusText);
                                }
								
							

                            // Headline messages are left to the branch further down; a message
                            // with no type attribute is handled by neither branch.
                            if (packet.tagName.equals("message") &&
                                packet.attributes.get("type") != null &&
                                !packet.attributes.get("type").equals("headline")) {
                                // Only error messages whose from contains the msn, aim or icq host
                                // raise a login alert; yim errors are not alerted.
                                if ((packet.attributes.get("type") != null) &&
                                    (((String) packet.attributes.get("type")).
                                     equals("error") &&
                                     ((from.indexOf("msn.im-domain.example") >= 0) || (from.indexOf("aim.im-domain.example") >= 0) || (from.indexOf("icq.im-domain.example") >= 0)) )) {
                                    String errorStr = "";
                                    // Children are tried in order and the first non-empty
                                    // extracted text is used; if none is found, no alert appears.
                                    for (int r = 0; r < packet.children.size(); r++) {
                                        errorStr = extractErrorText(from,
                                                (XmlElement) packet.children.
                                                elementAt(r));
                                        if (!errorStr.equals("")) {
                                            break;
                                        }

                                    }
                                    if (!errorStr.equals("")) {
                                        Alert gatewayAlert =
                                                new Alert("Login Error",
                                                XmlElement.unescape(errorStr),
                                                null,
                                                AlertType.INFO);
                                        // FOREVER keeps the alert on screen until the user
                                        // dismisses it.
                                        gatewayAlert.setTimeout(Alert.FOREVER);

                                        logScreen.getDisplay().setCurrent(gatewayAlert);

                                    }

                                } else if ((packet.attributes.get("type") !=
                                            null) &&
                                           !((String) packet.attributes.get(
                                                     "type")).equals("error")) {
                                    String body = null;
                                    // Each message packet takes its own body.
                                    if (packet.findFirst("body") != null) {
                                        body = XmlElement.unescape(packet.findFirst("body").text);
                                    }
                                    if (body != null) {
                                        // The contact is keyed by the lowercased from, and the
                                        // packet's id attribute is passed with the unescaped body.
                                        logScreen.getContactListScreen().getContacts().updateContactInfo(
                                                                              ((String)packet.
                                                                               attributes.
                                                get("from")).toLowerCase(), body, (String)packet.attributes.get("id"));   
                                    }
                                }

                            }

                        }

                        // A separate test rather than an else branch, so it runs for every iq
                        // packet, roster results included, and answers only version queries.
                        if (packet.tagName.equals("iq") &&
                            (packet.children.size() > 0)) {

                            XmlElement tmp =
                                    (XmlElement) packet.children.elementAt(
                                    0);
                            if ((tmp.tagName.equals("query")) &&
                                ((tmp.attributes.get("xmlns") != null) &&
                                 (((String) tmp.attributes.get("xmlns")).
                                  equals("jabber:iq:version")))) {
                                // Answers version queries with a 501 feature-not-implemented
                                // error. Unescaping before escaping avoids double encoding. For
                                // example, "a&amp;b" becomes "a&b" and then "a&amp;b" again.
                                send("<iq type=\"error\" to=\"" + escape(XmlElement.unescape(from)) +
                                     "\" id=\"" + escape((String) packet.attributes.get("id")) +
                                     "\"><query " +
                                     "xmlns=\"jabber:iq:version\"/><" +
                                     "error code=\"501\" type=\"cancel\"><feature-not-implemented" +
                                     " xmlns=\"urn:ietf:params:xml:" +
                                     "ns:xmpp-stanzas\"/></error></iq>");

                            }
                        }

                        // Headline messages are treated as mail notifications, parsed from a body
                        // holding "From:" before "Subject:".
                        if (packet.tagName.equals("message") &&
                            packet.attributes.get("type") != null &&
                            packet.attributes.get("type").equals("headline")) {
                            String sbody = "";
                            String fromEmail = "";
                            String subject = "";
                            if (packet.findFirst("body") != null)
                            sbody =
                                    XmlElement.unescape(packet.findFirst("body").
                                                        text);
                            // For body "From: a@b Subject: Hi", "From:" is at 0 and "Subject:" at
                            // 10, so fromEmail is characters 5 to 9, " a@b ", and subject is
                            // everything from 18, " Hi"; the surrounding spaces are kept.
                            int subjectIndex = sbody.indexOf("Subject:");
                            if (subjectIndex != -1 && sbody.indexOf("From:") != -1
                                    && sbody.indexOf("From:") < subjectIndex) {
                                fromEmail = sbody.substring(sbody.indexOf("From:") + 5,
                                        subjectIndex);
                                int subjectStart = sbody.indexOf("Subject:");
                                if (subjectStart != -1) {
                                    subject = sbody.substring(subjectStart + 8);

                                }

                            }
                            // Both parts must be non-empty; a body with nothing after "Subject:"
                            // adds no mail.
                            if (!fromEmail.equals("") && !subject.equals("")){
                            
                            
    
								// Icons.mailIcon is replaced only on an exact yim or msn host
								// match; any other sender leaves its previous value in place.
								if (from.equals("yim.im-domain.example")) {
									Icons.mailIcon =
									Contact.loadImage("/imgs/yahoo_email.png");
								}
								else if (from.equals("msn.im-domain.example")){
									Icons.mailIcon =
									Contact.loadImage("/imgs/msn_email.png");
								}
                            

                            // Each headline that yields both parts adds one mailbox entry with an
                            // empty third argument, refreshes the mailbox and plays the mail
                            // sound.
                            logScreen.getContactListScreen().getMailboxScreen().addMail
                            (fromEmail, subject, "");								

                            logScreen.getContactListScreen().getMailboxScreen().refresh();							

                            logScreen.getContactListScreen().playMidi("/imgs/mail.mid");
                            }
                        }
                    
				
                    }
                } else {
                    // Re-send presence every ten minutes of inactivity
                    if (!reading && ((new Date().getTime() - lastActivity) > 600000)) {
                        // Uses the same code-to-show mapping as the start of run.
                        String presenceVal = "";

                        if (logScreen.getSettings().getPresenceCode() == 1) {
                            presenceVal = "away";
                        }
                        if (logScreen.getSettings().getPresenceCode() == 2) {
                            presenceVal = "xa";
                        }
                        if (logScreen.getSettings().getPresenceCode() == 3) {
                            presenceVal = "dnd";
                        }
                        if (logScreen.getSettings().getPresenceCode() == 4) {
                            presenceVal = "invisible";
                        }
                        lastActivity = new Date().getTime();
                        // Unlike the initial presence, this sends getPresenceText rather than
                        // getStatus and sets from to the contact list name taken from the roster
                        // reply; that name is unescaped and then escaped so existing entities are
                        // not encoded twice.
                        send("<presence from=\"" +escape(XmlElement.unescape(logScreen.getContactListScreen().getName())) + "\"><show>" +
                             presenceVal + "</show>" +
                             "<status>" +
                                       escape(logScreen.getSettings().getPresenceText()) +
                                       "</status>" +
                             "</presence>");

                    }
                    // Each idle pass sleeps 500 ms, so waiting input is noticed within about half
                    // a second.
                    Thread.sleep(500);
                }
            } catch (Exception ex) {
                // Any exception while handling a packet ends the session: the log is cleared to
                // show only this message, and setting closed ends the loop so disconnect runs.
                logScreen.clearLog();
                logScreen.log(ex.getMessage());
                closed = true;
                saveRequested = true;
            }
        }

        disconnect();
    }

    /**
     * Sends a remove request to each transport whose flag is above 0, in yim, msn, aim, icq order,
     * and reads one reply after each without checking it. Transports with flag 0 already had a
     * remove request sent in the constructor.
     */
    final void onClose() {
        if (logScreen.getSettings().getYahooFlag() > 0) {
                send("<iq type='set' from='" + escape(logScreen.getSettings().getYahooUsername()) +
                     "' to='yim.im-domain.example' id='unregGateway'>" +  
                     "<query xmlns='jabber:iq:register'><remove/></query></iq>");
                readNonEmptyStanza();
        }		

        if (logScreen.getSettings().getMsnFlag() > 0) {
            send("<iq type='set' from='" + escape(logScreen.getSettings().getMsnUsername()) +
                 "' to='msn.im-domain.example' id='unregGateway'><query " + 
                 "xmlns='jabber:iq:register'><remove/></query></iq>");
            readNonEmptyStanza();
        }

        if (logScreen.getSettings().getAimFlag() > 0) {
            send("<iq type='set' from='" + escape(logScreen.getSettings().getAimUsername()) +
                 "' to='aim.im-domain.example' id='unregGateway'><query " +
                 "xmlns='jabber:iq:register'><remove/></query></iq>");
            readNonEmptyStanza();
        }

        if (logScreen.getSettings().getIcqFlag() > 0) {
            send("<iq type='set' from='" + escape(logScreen.getSettings().getIcqUsername()) +
                 "' to='icq.im-domain.example' id='unregGateway'><query " +
                 "xmlns='jabber:iq:register'><remove/></query></iq>");
            readNonEmptyStanza();
        }
    }
    
    /**
     * Null when getGmailFlag was not above 0, or when the constructor failed before creating the
     * reader.
     */
    public final StanzaReader getGmailConnection(){
        return gmailConnection;
    }
    
   
    /**
     * Null when getFacebookFlag was not above 0, or when the constructor failed before creating the
     * reader.
     */
    public final StanzaReader getFacebookConnection(){
        return facebookConnection;
    }    
    
    /**
     * Called only with a reply of type result or error. An error throws at once; otherwise a
     * jabber:iq:register get goes to the transport host matching name, and its reply decides the
     * outcome: a result logs an init line, a message with at least two children throws its body
     * text, and anything else returns quietly.
     */
    private void connectService(String name, XmlElement iq) throws Exception {
        if (((iq.attributes.get("type") != null) &&
             iq.attributes.get("type").equals("error"))) {
            throw new Exception(name +
                                " service is unavailable. Please try again later!");
        }
        String server = "";

        if (name.equals("Windows Live Messenger")) {
            server = "msn.im-domain.example";
        }

        if (name.equals("Yahoo! Messenger")) {
            server = "yim.im-domain.example";
        }
        if (name.equals("ICQ")) {
            server = "icq.im-domain.example";
        }
        if (name.equals("AOL")) {
            server = "aim.im-domain.example";
        }

        send("<iq type='get' from='" + escape(logScreen.getSettings().getJid()) +
             "' id='edit1' to='" + server +
             "'><query xmlns='jabber:iq:register'/></iq>");
        // The first child of the reply is taken as the response, as in the constructor.
        iq = (XmlElement) readNonEmptyStanza().children.elementAt(0);
        if (iq.attributes.get("type") != null &&
            iq.attributes.get("type").equals("result")) {
            String ss = "Init Connection to " + name + " server";
            logScreen.log(ss);
            return;
        } else if (iq.tagName.equals("message")) {
            String subject = "", body = "";
            int size = iq.children.size();

            if (size >= 2) {
                for (int p = 0; p < size; p++) {

                    XmlElement item2 = (XmlElement) iq.children.elementAt(p);
                    // The first body child's text becomes the exception message, which the
                    // constructor logs only when it is non-empty.
                    if (body.equals("") && (item2.tagName.equals("body"))) {

                        body = item2.text;

                    }
                    if (subject.equals("") && (item2.tagName.equals("subject"))) {
                        subject = item2.text;
                    }

                }

                throw new Exception(body);

            }
        }

    }

    /**
     * Escapes the five XML special characters, for example "a<b" becomes "a&lt;b". Null is
     * returned unchanged, and string concatenation then inserts "null".
     */
    private static String escape(String s) {
        if (s == null) {
            return s;
        }
        // Starts at the input length; each entity adds 3 to 5 characters and the buffer grows as
        // needed.
        StringBuffer sb = new StringBuffer(s.length());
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
     * Returns "" when xe holds no usable text. For an exact msn host match the text comes from a
     * text child of an error element; for any other sender it is the text of a body or text
     * element itself.
     */
    private static String extractErrorText(String from, XmlElement xe) {
        String errStr = "";
        if (from.equals("msn.im-domain.example")) {
            if (xe.tagName.equals("error")) {
                for (int i = 0; i < xe.children.size(); i++) {
                    XmlElement tmp = (XmlElement) xe.children.elementAt(i);
                    if (tmp.tagName.equals("text")) {
                        errStr = tmp.text;
                        break;
                    }
                }
            }
        } else {
            if (xe.tagName.equals("body")) {
                errStr = xe.text;
            }
            else if (xe.tagName.equals("text")) {
                    errStr = xe.text;
            }
        }

        return errStr;
    }
  
    
}
