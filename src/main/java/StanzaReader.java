/*
 * Runs the receiving side of an XMPP session on its own thread. Start-up comes first: for Google
 * accounts it sets up the relay and user settings, then it requests the roster and publishes
 * presence. It then loops reading stanzas, and each one updates the contact list, the mailbox
 * screen or the settings, or gets a reply. Roster items, presences and messages update contacts,
 * version queries get a not-implemented error, and mail notices trigger a follow-up query that
 * fills the mailbox. sendPresence overrides the inherited one so Google accounts publish a
 * shared-status set instead. Any exception in the loop closes the connection, and disconnect runs
 * once the loop ends.
 */
import java.util.Date;
import java.util.Vector;

public final class StanzaReader extends XmppConnection {
    /**
     * Set by the first shared-status result that arrives while keep-status is on; that result
     * keeps and republishes the local status, and every later result overwrites the local status
     * text.
     */
    private boolean statusSynced = false;
    
    public StanzaReader(ConnectionLogScreen logScreen, String url, String domain, int port) {
        super(logScreen, url, domain, port);
    }
    
    /**
     * Start-up steps send and read synchronously before the loop starts; currentTime is captured
     * once so the first mail query and the later new-mail fallback both ask for mail newer than
     * this session's start.
     */
    public void run() {
        XmlElement iq;
        XmlElement query;
        XmlElement presencePtr = null;
        XmlElement mailbox;
        XmlElement newerMail;
        long currentTime = new Date().getTime();
        if (google) {
            // A reply whose first child has type error closes the connection, and the isClosed
            // check below then skips the roster and presence requests.
            send("<iq type=\"get\" id=\"6\"><query xmlns=\"google:relay\"/></iq>");
            if((query=(XmlElement)(iq = readStanza()).children.elementAt(0)).attributes.get("type") != null
                    && ((String)query.attributes.get("type")).equals("error")) {
                markClosed(true);
            } else {
                // Disables automatic acceptance of subscription requests and enables mail
                // notifications, which the loop handles as new-mail queries.
                send(
               "<iq type=\"set\" to=\""+escapeXml(this.username)+"\" id=\"15\"><usersetting xmlns=\"google:setting\">"
                        +"<autoacceptrequests value=\"false\"/>"
                        +"<mailnotifications value=\"true\"/>"
                    +"</usersetting></iq>" // iq
                );
                if((query=(XmlElement)(iq = readStanza()).children.elementAt(0)).attributes.get("type") != null
                        && ((String)query.attributes.get("type")).equals("error")) {
                        markClosed(true);
            }
            }
        }
        
     // Maps the stored presence code to a show value: 0 stays empty, 1 away, 2 xa, 3 dnd, 4
     // invisible. Only the non-Google branch sends it; Google accounts go through sendPresence
     // instead.
     String sshow = "";
        if(logScreen.getSettings().getPresenceCode() == 1) sshow  ="away";
    if(logScreen.getSettings().getPresenceCode() == 2) sshow ="xa";
    if(logScreen.getSettings().getPresenceCode() == 3) sshow ="dnd";
    if(logScreen.getSettings().getPresenceCode() == 4) sshow ="invisible";
        if (!isClosed()) {
            if (google) {
                // An empty show and status announce the account as available first; the configured
                // status is published afterwards by sendPresence as a shared-status set.
                send("<presence><show></show><status></status></presence>");
                send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
                readBytes();
                sendPresence();
                // request shared status
                send(
                      "<iq type=\"get\" to=\""+escapeXml(username)+"\" id=\"21\"><query xmlns=\"google:shared-status\"/></iq>"
                      );
                
                // request email notifies
                send(
                    "<iq type=\"get\" id=\"23\"><query xmlns=\"google:mail:notify\" newer-than-time='"+currentTime+"'/></iq>"
                );
            } else {
                // Plain servers get the roster request and, after a 600 ms pause, a presence with
                // the configured show and status; if the sleep is interrupted the presence is not
                // sent.
                send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
                try {
                Thread.currentThread().sleep(600);
                send("<presence><show>"+sshow+"</show><status>"+escapeXml(logScreen.getSettings().getStatus())+"</status></presence>");
                } catch (Exception e){}
            }
        }
        
        // Titles the contact list with the part of the JID before the at sign, for example user
        // from user@host.
        logScreen.getContactListScreen().getContactList().setTitle("Contact list of "+logScreen.getSettings().getJid().substring(0,logScreen.getSettings().getJid().indexOf("@")));
        // main loop, runs until the connection is closed
        while(!isClosed()) {
            try {
                // With nothing buffered and reading set, the loop polls every 500 ms instead of
                // blocking in readStanza.
                if(inputStream.available() <= 0 && reading) {
                    Thread.currentThread().sleep(500);
                    continue;
                }
                
                iq = readStanza();
                // A null read is turned into an exception so the catch below closes the
                // connection.
                if(iq == null) throw new NullPointerException();
                if (iq.children.size() == 0) {
                    continue;
                }
                
                // Each child is one stanza, and each branch below tests it on its own, so one
                // stanza can match several branches; a message, for example, passes both the
                // presence-and-message block and the message block.
                for (int i = 0; i < iq.children.size(); ++i) {
                    presencePtr = (XmlElement) iq.children.elementAt(i);
                    
                    if(presencePtr.tagName.equals("iq") && presencePtr.children.size() > 0) {
                        if((query=(XmlElement)presencePtr.children.elementAt(0)).tagName.equals("query")
                                && query.attributes.get("xmlns") != null
                                && ((String)query.attributes.get("xmlns")).equals("jabber:iq:roster")) {
                            // add roster items with mutual or pending subscription
                             Vector result = query.findAll("item");
                             // The to address of the roster result is stored as fullJid.
                             fullJid = (String)presencePtr.attributes.get("to");
                        for(int i1 = 0; i1 < result.size(); ++i1) {
                            XmlElement p1 = (XmlElement)result.elementAt(i1);
                            // Only items with subscription both or ask subscribe become contacts,
                            // and an item matching both tests is updated twice with the same
                            // values. JIDs are lowercased so they match the lowercased from
                            // addresses used below.
                            if(p1.attributes.get("subscription") != null
                            && p1.attributes.get("subscription").equals("both")) {
                                logScreen.getContactListScreen().getContacts().updateContact(((String)p1.attributes.get("jid")).toLowerCase(),
                                        (String)p1.attributes.get("name"), null, null);
                            }
                            if(p1.attributes.get("ask") != null && p1.attributes.get("ask").equals("subscribe")) {
                                logScreen.getContactListScreen().getContacts().updateContact(((String)p1.attributes.get("jid")).toLowerCase(),
                                        (String)p1.attributes.get("name"), null, null);
                            }
                        }}
                        
                    }
                    
                    if(presencePtr.tagName.equals("presence") || presencePtr.tagName.equals("message")) {
                        if(presencePtr.tagName.equals("presence")
                        && presencePtr.attributes.get("type") != null
                        && ((String)presencePtr.attributes.get("type")).equals("subscribe")) {
                            // A subscribe request opens an authorization form over whatever screen
                            // is current; the stanza still goes on to the contact update below.
                            new AuthRequestForm(logScreen.getDisplay(), this, logScreen.getDisplay().getCurrent(),
                            (String)presencePtr.attributes.get("from"), logScreen.getSettings().getJid());                            
                        }
                        // Both addresses are lowercased and cut at the first slash, so
                        // user@host/phone sent to user@host/pc counts as the own account and is
                        // ignored.
                        String mSource = (String)presencePtr.attributes.get("from");
                        mSource = mSource.toLowerCase();
                        String mDest = ((String)presencePtr.attributes.get("to")).toLowerCase();
                        if(mSource.indexOf("/") != -1) {
                            mSource = mSource.substring(0, mSource.indexOf("/"));
                        }
                        if(mDest.indexOf("/") != -1) {
                            mDest = mDest.substring(0, mDest.indexOf("/"));
                        }
                        if(!mSource.equals(mDest)) {
                            String type;
                            type = (String)presencePtr.attributes.get("type");
                            // An error stanza skips everything else for this child through
                            // continue, including the message and iq branches below.
                            if(type != null && type.equals("error")) continue;
                            // The type attribute wins; without it the show text is used, and
                            // without show an empty string. A plain available presence therefore
                            // passes an empty type.
                            type = type != null ? type :
                                presencePtr.findFirst("show") != null 
                                ? presencePtr.findFirst("show").text : "";
                            String status = presencePtr.findFirst("status") == null 
                                ? null : presencePtr.findFirst("status").text;
                            // The full lowercased from address, resource included, is passed here,
                            // not the stripped copy used for the comparison.
                            logScreen.getContactListScreen().getContacts().updateContact(
                                    ((String)presencePtr.attributes.get("from")).toLowerCase(), null, type,
                                    status);
                        }
                    }
                    
                    // Only messages with a type other than error and with a body reach the
                    // contact's info, together with the stanza id; messages lacking a type
                    // attribute are skipped.
                    if(presencePtr.tagName.equals("message")
                    && presencePtr.attributes.get("type") != null
                    && !presencePtr.attributes.get("type").equals("error")) {
                        String _body = null;
                        if(presencePtr.findFirst("body") != null) {
                            _body = presencePtr.findFirst("body").text;
                        }
                        if(_body != null) {
                            logScreen.getContactListScreen().getContacts().updateContactInfo(
                                ((String)presencePtr.attributes.get("from")).toLowerCase(), _body,
                                (String)presencePtr.attributes.get("id"));
                        }
                    }
                    
                    if(presencePtr.tagName.equals("iq") && presencePtr.children.size() > 0 &&
                            (query=(XmlElement)presencePtr.children.elementAt(0)).tagName.equals("query") &&
                            query.attributes.get("xmlns") != null && ((String)query.
                            attributes.get("xmlns")).equals("jabber:iq:version")) {
                                // Every software-version request gets a 501
                                // feature-not-implemented error sent back to the requester with
                                // the same id.
                                send("<iq type=\"error\" to=\""+escapeXml((String)presencePtr.
                                    attributes.get("from"))+"\" id=\""+escapeXml((String)presencePtr.
                                    attributes.get("id"))+"\">"
                                    +"<query xmlns=\"jabber:iq:version\"/>"
                                    +"<error code=\"501\" type=\"cancel\">"
                                        +"<feature-not-implemented"
                                        +" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>"
                                        +"</error></iq>");
                    }
                    
                    String _date;
                    String _from;
                    // mailbox query result
                    if(presencePtr.tagName.equals("iq") && presencePtr.children.size() > 0
                    && (mailbox=(XmlElement)presencePtr.children.elementAt(0)).
                    tagName.equals("mailbox")
                    && mailbox.attributes.get("result-time") != null
                    && !mailbox.attributes.get("result-time").equals("")) {
                        Vector result = mailbox.findAll("mail-thread-info");
                        
                        // Only the first mail-thread-info is used: the loop walks from the end but
                        // skips every index except 0. That thread's date and tid become the last
                        // seen mail, and one entry is added to the mailbox.
                        for(int i1 = result.size() - 1; i1 >= 0; --i1) {
                            XmlElement p1 = (XmlElement)result.elementAt(i1);
                            if(i1 != 0) {
                                continue;
                            }
                            _date = (String)p1.attributes.get("date");
                            logScreen.getContactListScreen().setLastMailDate(_date);
                            String tId = (String)p1.attributes.get("tid");
                            logScreen.getContactListScreen().setLastMailTid(tId);
                            
                            XmlElement senders = p1.findFirst("senders");
                            XmlElement sender = p1.findFirst("sender");
                            
                            Icons.mailIcon = Contact.loadImage("/imgs/mail_icon.png");
                            // The shown sender is the name attribute of the sender element;
                            // subject and snippet come from the thread's own children.
                            _from = (String)sender.attributes.get("name");
                            logScreen.getContactListScreen().getMailboxScreen().addMail(_from, p1.findFirst("subject").text, p1.findFirst("snippet").text);
                        }
                        // A result with at least one thread shows the mailbox and plays the mail
                        // sound; an empty list leaves the screen unchanged.
                        if(result.size() > 0) {
                            logScreen.getContactListScreen().getMailboxScreen().show();
                            logScreen.getContactListScreen().playMidi("/imgs/mail.mid");
                        }
                    }
                    
                    // new mail has arrived
                    if(presencePtr.tagName.equals("iq") && presencePtr.children.size() > 0
                            && (newerMail=(XmlElement)presencePtr.children.elementAt(0)).
                            tagName.equals("new-mail")
                            && newerMail.attributes.get("xmlns") != null
                            && ((String)newerMail.attributes.get("xmlns")).equals("google:mail:notify")) {
                        // A new-mail notice carries no mail itself, so it triggers a query for
                        // mail newer than the last stored date and tid. Before any mailbox result
                        // has stored them, the query uses this session's start time and tid 1.
                        String _newerThan = Long.toString(currentTime);
                        String _newerThanId = "1";
                        if(!logScreen.getContactListScreen().getLastMailDate().equals("")) {
                                _newerThan = logScreen.getContactListScreen().getLastMailDate();
                        }
                        if(!logScreen.getContactListScreen().getLastMailTid().equals("")) {
                                 _newerThanId = logScreen.getContactListScreen().getLastMailTid();
                        }
                        send("<iq type=\"get\"><query xmlns='google:mail:notify'"
                        +" newer-than-time='"+escapeXml(_newerThan)+"' newer-than-tid=\""
                        +escapeXml(_newerThanId)+"\"/></iq>");
                    }
                    
                    if(presencePtr.tagName.equals("iq") && presencePtr.children.size() > 0 &&
                            (query=(XmlElement)presencePtr.children.elementAt(0)).tagName.equals("query") &&
                            query.attributes.get("xmlns") != null && ((String)query.
                            attributes.get("xmlns")).equals("google:shared-status")) {
                            // The server's status text is adopted unless keep-status is on and
                            // this is the first result; in that case the local text is kept and
                            // republished below.
                            if((statusSynced || logScreen.getSettings().getKeepStatus() == 0))
                                logScreen.getSettings().setStatus(presencePtr.findFirst("status").text);
                            // Maps show text to a presence code: empty gives 0, away gives 1, and
                            // any other text counts as dnd and gives 3.
                            int currentShow = 0;
                            if(presencePtr.findFirst("show").text.equals(""))
                                currentShow = 0;
                            else if(presencePtr.findFirst("show").text.equals("away"))
                                currentShow = 1;
                            else // dnd
                                currentShow = 3;
                            // A stored xa code 2 is folded into away 1 before comparing, since the
                            // mapping above never yields 2.
                            if(logScreen.getSettings().getPresenceCode() == 2) logScreen.getSettings().setPresenceCode(1);
                            // With keep-show on and a differing mode, the local mode is pushed to
                            // the server; otherwise the server's mode is adopted. Example: server
                            // away gives 1 against local 3; keep-show 1 sends presence, keep-show
                            // 0 sets the code to 1.
                            if(currentShow != logScreen.getSettings().getPresenceCode() && logScreen.getSettings()
                            .getKeepShow() > 0) {
                                sendPresence();
                            } else {
                                logScreen.getSettings().setPresenceCode(currentShow);
                            }
                            
                            // Happens once per reader; it can be a second send after the one
                            // above.
                            if(!statusSynced && logScreen.getSettings().getKeepStatus() > 0) {
                                statusSynced = true;
                                sendPresence();
                            }
                    }
                }
            } catch (Exception e) {
                // Marking the connection closed ends the while loop at its next check;
                // requestSave(true) is called before leaving.
                e.printStackTrace();
                
                markClosed(true);
                requestSave(true);
            }
        }
      
        // Runs once after the loop, whether it ended through an error or an outside close.
        disconnect();
    }
    
    // publishes the current status and show mode as google shared status, elsewhere as presence
    public final void sendPresence() {
            // Non-Google accounts fall back to the inherited presence stanza.
            if(!google) {
                super.sendPresence();
                return;
            }
            // Codes 1 to 3 set a show value; 0 and any other code send an empty show.
            String _show = "";
            if(logScreen.getSettings().getPresenceCode() == 1) _show = "away";
            if(logScreen.getSettings().getPresenceCode() == 2) _show = "xa";
            if(logScreen.getSettings().getPresenceCode() == 3) _show = "dnd";
            String mainPart = "<iq type=\"set\" to=\""+escapeXml(this.username)+"\">"
                +"<query xmlns=\"google:shared-status\"><status>"+escapeXml(logScreen.getSettings().getStatus())
                +"</status><show>"
                +_show+"</show>";
            // Each list repeats the saved statuses of its mode. The current status is appended
            // only when it is non-blank, the code matches that list and the status is not already
            // among the saved ones. Example: saved online status Lunch with status Lunch and code
            // 0 sends one entry; status Home instead sends two.
            String online = "";
            boolean used = false;
            for(int i=0; i<logScreen.getContactListScreen().getOnlineStatuses().size(); ++i) {
                online = online + "<status>"
                + escapeXml(logScreen.getContactListScreen().getOnlineStatuses().elementAt(i).toString())
                + "</status>";
                if(logScreen.getContactListScreen().getOnlineStatuses().elementAt(i).toString().equals( 
                logScreen.getSettings().getStatus())
                && logScreen.getContactListScreen().getSettings().getPresenceCode() == 0) {
                    used = true;
                }
            }
            if(!used && logScreen.getSettings().getPresenceCode() == 0
            && !logScreen.getSettings().getStatus().trim().equals(""))
            online += "<status>"+escapeXml(logScreen.getSettings().getStatus())+"</status>";
            // Same rule with the away-status list, checked against presence code 3.
            String away = "";
            used = false;
            for(int i=0; i<logScreen.getContactListScreen().getAwayStatuses().size(); ++i) {
                away = away + "<status>"
                + escapeXml(logScreen.getContactListScreen().getAwayStatuses().elementAt(i).toString()) + "</status>";
                if(logScreen.getContactListScreen().getAwayStatuses().elementAt(i).toString().equals(
                logScreen.getContactListScreen().getSettings().getStatus())
                && logScreen.getSettings().getPresenceCode() == 3) {
                    used = true;
                }
            }
            if(!used && logScreen.getSettings().getPresenceCode() == 3
            && !logScreen.getSettings().getStatus().trim().equals(""))
            away += "<status>"+escapeXml(logScreen.getSettings().getStatus())+"</status>";
            // Same rule with the dnd-status list, checked against presence code 1.
            String dnd = "";
            used = false;
            for(int i=0; i<logScreen.getContactListScreen().getDndStatuses().size(); ++i) {
                dnd = dnd + "<status>"+escapeXml(logScreen.getContactListScreen().getDndStatuses().elementAt(i).toString())
                +"</status>";
                if(logScreen.getContactListScreen().getDndStatuses().elementAt(i).toString().equals(
                logScreen.getSettings().getStatus())
                && logScreen.getSettings().getPresenceCode() == 1) {
                    used = true;
                }
            }
            if(!used && logScreen.getSettings().getPresenceCode() == 1
            && !logScreen.getSettings().getStatus().trim().equals(""))
            dnd += "<status>"+escapeXml(logScreen.getSettings().getStatus())+"</status>";
            
            // each list holds the statuses of one show mode: 0 online, 3 dnd, 1 away
            send(mainPart+"<status-list show=\"default\">"+online
            +"</status-list><status-list show=\"dnd\">"+away
            +"</status-list><status-list show=\"away\">"+dnd+
            "</status-list></query></iq>");
    }
    
    /**
     * Replaces the five XML special characters with entities so user text can sit in element text
     * and in attributes quoted either way; for example a&"b becomes a&amp;&quot;b. Null is
     * returned unchanged.
     */
    private static String escapeXml(String s) {
        if (s == null) return s;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
