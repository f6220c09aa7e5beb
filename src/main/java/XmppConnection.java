/*
 * Opens a socket to an XMPP server and logs in from inside the constructor. The domain decides
 * whether Gmail, Facebook or chat-server credentials are used. After the opening stream is sent,
 * the constructor loops: readBytes collects a chunk ending in '>', readResponse decodes it and
 * XmlElement parses it, and StanzaDispatcher.handleStanza answers it. The dispatcher calls back
 * send, fullJid and setAuthenticated until state leaves 2. Any failure shows an error alert and
 * marks the connection closed. Later, reads and sends use the shared closed flag to send the
 * connection into closeConnection, which runs its body once. The static domain is shared by every
 * instance.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * This class is a container for XMPP connection. It checks stanza received during 
 * login time and creates a socket connection. 
 */

public class XmppConnection extends Thread {
 
    
	/**
	 * This field contains a pointer to a screen that shows 
     * connection progress to a user. It needs a pointer to 
     * forward connection events to it.   
	 */
	protected ConnectionLogScreen logScreen;
	
    /**
     * Connection input stream.
     */
    protected InputStream inputStream = null;
    
    /**
     * Connection output stream used to send data to the server. 
     */
    private OutputStream outputStream = null;
    
      
    /**
     * Socket connection.
     */
    private SocketConnection socket = null;
    
    
    /**
     * Set while a stanza is being read.
     */
    protected boolean reading = false;
     
    /**
     * Set only from the domain in the constructor; they pick the credentials, log lines and error
     * texts.
     */
    protected boolean google = false;
    private boolean facebook = false;
    
    /**
     * Read timeout value in milliseconds
     */
    private int readTimeout = 20000;
        
    /**
     * Filled by StanzaDispatcher from the bind result and empty until then.
     */
    protected String fullJid = "";
    
    /**
     * For the chat server this holds only the part before "@", which SASL PLAIN sends together
     * with the password.
     */
    protected String username = "";
    
    private String password = "";
    
    /**
     * Each constructor overwrites this field, so getDomain, which StanzaDispatcher uses to restart
     * the stream, returns the newest connection's domain.
     */
    public static String domain = "gmail.com";
    
    /**
     * 2 while logging in; setAuthenticated then sets 1 after the session result or 0 after a
     * refusal.
     */
    private byte state;    
    
    /**
     * Set by a failed write or read, by saveSession and by closeConnection; send and the read
     * methods then route into disconnect.
     */
    protected boolean closed = false;
    
    /**
     * Makes closeConnection run its body only once.
     */
    private boolean disconnected = false;
    
    /**
     * When true, saveSession restarts the log screen even if the settings counter is not positive.
     */
    protected boolean saveRequested = false;
    
    
    /**
     * Created only when the matching hadith flag is set, so the getters otherwise return null.
     */
    private DailyHadithPage arabicChannel;
    
    private DailyHadithPage englishChannel;
    
    /**
     * Opens connection to a server and reports the progress 
     * on the log screen 
     * 
     * @param logScreen
     * @param url
     * @param domain
     * @param port
     */
    public XmppConnection(ConnectionLogScreen logScreen, String url, String domain, int port) {
        
        this.logScreen = logScreen;
        
        // Writes the static field shared by all connections.
        this.domain = domain;
        
        // The screen returned here is where the error alert leads back to.
        Displayable origScreen = logScreen.showLogScreen();
        
        if (domain.equals("gmail.com")) {
            google = true;
            username = logScreen.getSettings().getGmailUsername();
            password = logScreen.getSettings().getGmailPassword();
        } else if (domain.equals("chat.facebook.com")) {
            facebook = true;
            username = logScreen.getSettings().getFacebookUsername();
            password = logScreen.getSettings().getFacebookPassword();
        } else {
            username = logScreen.getSettings().getJid();
            password = logScreen.getSettings().getPassword();
            // A chat-server ID without "@" ends the constructor before any socket is opened, and
            // saveSession marks the connection closed.
            if (username.indexOf("@") == -1) {
            	logScreen.log("Invalid username " + username);
            	saveSession();
            	return;
            }
            // "user@server" becomes "user".
            username = username.substring(0, username.indexOf("@"));
        }
        
        try {
            
            String urlToConnect = "";
            if (port == 5223)
            	urlToConnect = "ssl://" + url + ":" + port;
            else
            	urlToConnect = "socket://" + url + ":" + port;
 
            // Set before connecting, so the read loop below starts in the logging-in state.
            state = 2;
               
            try {
            	
            	if (google) {
            		logScreen.log("Init connection to GOOGLE Server");
            	} else if (facebook) {
            		logScreen.log("Init connection to FACEBOOK Server");
            	} else {
            		logScreen.log("Please wait while connecting to Chat Server");
            	}
            	
                socket = (SocketConnection)Connector.open(urlToConnect);

                socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
                inputStream = socket.openInputStream();
                outputStream = socket.openOutputStream();
                
                // With the location flag on, a non-empty looked-up address is added to the status
                // after the footer text; an empty lookup leaves the status as it was.
                if (logScreen.getSettings().getLocationFlag() != 0) {
                	String ip = socket.getLocalAddress();
                	
                     IpAddressLocator addrLocator = new IpAddressLocator();
                     ip = addrLocator.lookupIp(); 
                     if (!ip.equals("")) {
                   	  	logScreen.getSettings().setStatus(Contact.footerText + " From " + ip);
                     }
                } 
                
                if (logScreen.getSettings().getArabicHadithFlag() != 0) {
                	arabicChannel = new DailyHadithPage("arb", logScreen.getDisplay());
                }
                
                if (logScreen.getSettings().getEnglishHadithFlag() != 0) {
                	englishChannel = new DailyHadithPage("eng", logScreen.getDisplay());
                }
                
            } catch (Exception ioe) {
                
                // Closes whatever was opened before the failure and rethrows with the same
                // message, so the outer handler shows the alert.
                if (socket != null) {
                    socket.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                throw new Exception(ioe.getMessage());
            }
            
            
            /**
             * Opens the stream and reads stanzas until the login 
             * state changes. Each parsed stanza is handed on for processing 
             */
            
            String firstStanza = "<?xml version=\"1.0\"?><stream:stream to=\"" + domain + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";            
            
            // The server answers with stream features, which StanzaDispatcher handles.
            send(firstStanza);
            
            // state == 2: login still in progress
            // state == 0, -1 or -2: authorization error
            while (state == 2) {
                // One chunk may hold several stanzas under one parsed root, and handleStanza walks
                // all of them.
                XmlElement feature = XmlElement.parse(readResponse(null));
                // nothing read: the server has closed the stream
                if (feature == null) {
                    throw new Exception("No reply from the server");
                }
                StanzaDispatcher.handleStanza(feature, this);
            } 
            
            // Only a refusal leaves the loop with a non-1 state; the thrown text names the
            // service, and the handler below shows it.
            if (state == 0 || state == -2 || state == -1) {
                if (google) {
                    throw new Exception("GOOGLE authorization error");
                } else if (facebook) {
                    throw new Exception("FACEBOOK authorization error");
                } else {
                    throw new Exception ("ChatLink authorization error");
                }
            }            
            
        } catch (Exception e) {
                          
            logScreen.log("Failed to connect: " + e.getMessage());
            
            String title;
            String text;
            
            title = "ChatLink Connection Error";
            text = "Failed to connect to ChatLink server! Please check your username/password";
            
            if (google) {
                title = "Google Connection Error";
                text = "Failed to connect to Google server!";
            } else if (facebook) {
                title = "Facebook Connection Error";
                text = "Failed to connect to Facebook server!";
            }
            
            Alert conErrAlert = new Alert(title, text, null, AlertType.ERROR);
            conErrAlert.setTimeout(Alert.FOREVER);
            // The alert stays until it is dismissed, then the display returns to the screen saved
            // from showLogScreen.
            logScreen.getDisplay().setCurrent(conErrAlert, origScreen);
                      
            logScreen.getSettings().resetCounter(0);  
            
            // Any exception while closing is ignored, including those from streams that were never
            // opened.
            this.closed = true;
            try {
                socket.close();
                inputStream.close();
                outputStream.close();
            } catch (Exception ex) {
            }
        }
                
    }
    
    
    /**
     * Parses one chunk. On a closed connection it disconnects and returns what was parsed, and
     * reading stays true.
     */
    public final XmlElement readStanza() {
    	reading = true;
    	XmlElement stanza = null;
        stanza = XmlElement.parse(readResponse(null));

        if (closed) {
            disconnect();
            return stanza;
        }
        if (!closed)
            reading = false;
        return stanza;
    }
    
    
    /**
     * Skips chunks whose root has an empty tag name. The loop ends as soon as closed is set and
     * returns the last value parsed, which is null when the stream ended or the connection was
     * already closed on entry. The closed test comes first in the condition, so a null stanza is
     * never dereferenced.
     */
    public final XmlElement readNonEmptyStanza() {
        
        XmlElement stanza = null;
        reading = true;
        
        if (closed) {
            disconnect();
        }
        
        do {
            if (!closed) {
                try {
                    stanza = XmlElement.parse(readResponse(null));
                    // nothing read: the stream has ended
                    if (stanza == null)
                        closed = true;
                } catch (Exception e) {
                    closed = true;
                }
                reading = false;
            }
        } while (!closed && stanza.tagName.equals(""));
        
        return stanza;
    }
    
    
	/**
	 * Writes the message re-encoded by encodeUtf8 and flushes it; with no output stream nothing is
	 * written. A failed write only sets closed, and the next send then calls disconnect instead of
	 * writing.
	 */
	public final void send(String message) {
        if (closed) {
            disconnect();
            return;
        }
        try {
            if (outputStream != null) {
                outputStream.write(encodeUtf8(message).getBytes());
                outputStream.flush();
            }
        } catch (Exception ex) {
            closed = true;
        }
    }
    
    
    /**
     * Behaves exactly like send.
     */
    public final void sendMessage(String message) {
        send(message);
    }
    
        
    /**
     * Either value moves state off 2, which ends the constructor's login loop.
     */
    public final void setAuthenticated(boolean authenticated) {
        if (authenticated) {
            state = 1;
        } else {
            state = 0;
        }
    }
      
    
	/**
	 * Decodes one chunk from readBytes as UTF-8; returns null when nothing was read or UTF-8 is
	 * unsupported.
	 */
	private String readResponse(String readerId) {
        
        byte[] bytes = readBytes();
 
        if (bytes != null) {
            try {
                String encoding = "UTF-8";
                return new String(bytes, encoding);
            } catch (UnsupportedEncodingException uee) {
                logScreen.log("UnsupportedEncodingException: " + uee.getMessage());
                return null;
            }
        } else {           
            return null;
        }
    }
        
    /**
     * Collects bytes until a chunk ends in '>'. A first chunk that already ends in '>' is returned
     * as it is, and anything longer is gathered in a growing buffer.
     */
    protected byte[] readBytes() {
        
        boolean found = false;
        
        int byteReaded = 0, byteInt;
        
        int totalReadBytes = 0;
        byte[] arr = null;
        byte[] tmp = null;
        byte[] b = null;
        
        try {           
                        
        	// Each pass sleeps 150 ms and then blocks in read() for one byte, so the bound of
        	// 20000 allows at most 134 passes rather than limiting wall time. At end of stream
        	// read() returns -1 at once, and the passes simply run out.
        	for (int i = 0; i < readTimeout; i += 150) {
                Thread.sleep(150);
                        // some data is available
                if ((byteInt = inputStream.read()) != -1) {
                	// The first byte plus whatever is available at that moment form one chunk in
                	// tmp; with nothing available, tmp holds just that byte.
                	if ((byteReaded = inputStream.available()) > 0) {
                        arr = new byte[byteReaded];
                        byteReaded = inputStream.read(arr);
                        // one additional element is needed for the first byte
                        tmp = new byte[byteReaded + 1];
                        // copy the read bytes(skipping 1st byte)
                        System.arraycopy(arr, 0, tmp, 1, byteReaded);
                    } else {
                        tmp = new byte[byteReaded + 1];
                    }
                    tmp[0] = (byte)byteInt;
                    
                    // a complete chunk read at once is returned directly
                    if (tmp[tmp.length - 1] == '>' && !found) {
                        break;
                    }
                    
                    System.gc();
                    // Later chunks go into b, which starts at 20000 bytes and grows to the larger
                    // of double its size or what is needed.
                    if (!found) {
                        b = new byte[20000];
                        found = true;
                    }
                    if (totalReadBytes + tmp.length > b.length) {
                        byte[] grown = new byte[Math.max(b.length * 2, totalReadBytes + tmp.length)];
                        System.arraycopy(b, 0, grown, 0, totalReadBytes);
                        b = grown;
                    }
                    System.arraycopy(tmp, 0, b, totalReadBytes, tmp.length);
                    totalReadBytes += tmp.length;
                    // A buffered read ends only on a chunk longer than two bytes that ends in '>':
                    // "<a" then "b/>" returns "<ab/>", while a lone ">" keeps it reading.
                    if (tmp.length > 2) {
                        if (tmp[tmp.length - 1] == '>') {
                            break;
                        }
                    }
                }
            }
            // A buffered read returns exactly totalReadBytes; otherwise tmp is the single complete
            // chunk, or null if nothing arrived.
            if (found) {
                tmp = new byte[totalReadBytes];
                System.arraycopy(b, 0, tmp, 0, totalReadBytes);
                return tmp;
            }
        } catch (InterruptedIOException ioe) {
            // Interrupted and failed reads return null, which readResponse passes on.
            logScreen.log("InterruptedIOException" + ioe.getMessage());
            return null;
        } catch (IOException ex) {
            return null;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return null;
        }
        
        if (tmp != null) {
            return tmp;
        } else {
            return null;
        }
    }
        
    
     public final String getFullJid() {
        return this.fullJid;
    }   
          
    
    public final String getUsername() {
        return username;
    }
    
    
    public final String getPassword() {
        return password;
    }
    
    
    public static String getDomain() {
        return domain;
    }
    
    /**
     * Marks the connection closed. When the settings counter is positive or a save was requested,
     * it also clears the log and restarts the log screen with the same display and settings.
     */
    private void saveSession() {
    	closed = true;
    	
    	if (logScreen.getSettings().getCounter() > 0 || saveRequested) {   
            logScreen.clearLog();
            logScreen.init(logScreen.getDisplay(), logScreen.getSettings());
        } 
    }
    
    /**
     * Hook called while the connection is being closed.
     */
    void onClose() {
        
    }
    
    
    /**
     * Closes the connection and lets closeConnection run saveSession afterwards.
     */
    public final synchronized void disconnect() {
    	closeConnection(true);
    }
    
    /**
     * Closes the connection and releases its resources.
     */
    public final synchronized void closeConnection(boolean saveNumber) {
        
    	// Later calls return at once, so repeated sends or reads on a closed connection close it
    	// only once.
    	if (disconnected) return;
    		
        try {
        	logScreen.log("Disconnected");
        } catch (Exception e) {
        	
        }
        
        // Set before onClose, so any disconnect called from within onClose returns at once.
        disconnected = true;
        // onClose still sends on the open connection, so it runs before closed is set.
        try {
            onClose();
        } catch (Exception ex) {
        }
        closed = true;

        try {
            // Errors while closing are ignored, so the log screen is still shown and waiting
            // threads are still woken.
            if (socket != null)
                socket.close();
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception ex) {
        }
        
        try {
        	logScreen.showLogScreen();
        } catch (Exception e) {
        	
        }
        
        // Holds the monitor through synchronized and wakes one thread waiting on this connection.
        this.notify();
        
        try {
            // saveSession runs 510 ms after the close, and only when saveNumber is true.
            Thread.sleep(510L);
            if (saveNumber) 
            	saveSession();
        } catch (Exception e) {}
    }
    
    
    /**
     * Returns one char per UTF-8 byte, each below 256. For example 'é' (233) gives 192|3 = 0xC3
     * and 128|41 = 0xA9, and a 0 char gives the two bytes 0xC0 0x80.
     */
    public static String encodeUtf8(String str) {

        StringBuffer utf8 = new StringBuffer();
        int i;
        for (int j = 0, l = str.length(); j < l; j++) {
            i = str.charAt(j);
            if (i > 0 && i <= 127) {
                utf8.append((char) i);
            }
            if (i >= 128 && i <= 2047 || i == 0) {
                utf8.append((char) (192 | i >> 6 & 31));
                utf8.append((char) (128 | i & 63));
            }
            if (i >= 2048 && i <= 65535) {
                utf8.append((char) (224 | i >> 12 & 15));
                utf8.append((char) (128 | i >> 6 & 63));
                utf8.append((char) (128 | i & 63));
            }
        }

        return utf8.toString();
    }
    
    
    public final boolean isClosed() {
        return closed;
    }   
    
    
    /**
     * Only sets the flag. Setting it true leaves the socket open until the next send or
     * readNonEmptyStanza calls disconnect.
     */
    public final void markClosed(boolean closed) {
        this.closed = closed;
    }
    
    
    /**
     * Read by saveSession together with the settings counter.
     */
    public final void requestSave(boolean requested) {
    	this.saveRequested = requested;
    }
    
    
    public final ConnectionLogScreen getLogScreen() {
    	return logScreen;
    }
    
    /**
     * This method sends current presence to server
     *
     */
    public void sendPresence() {
    	
    	// Presence code 1 maps to away, 2 to xa, 3 to dnd and 4 to invisible; 0 and any other code
    	// send an empty show element. The status is XML-escaped.
    	String presence = "";
    	String show = "";
    	
    	if (logScreen.getSettings().getPresenceCode() == 1)
    		show = "away";
    	if (logScreen.getSettings().getPresenceCode() == 2)
    		show = "xa";
    	if (logScreen.getSettings().getPresenceCode() == 3)
    		show = "dnd";
    	if (logScreen.getSettings().getPresenceCode() == 4)
    		show = "invisible";
    				
    	presence = "<presence><show>" + show + "</show><status>" + XmlElement.escape(logScreen.getSettings().getStatus()) + "</status></presence>";    	
    	
    	send(presence);
    }
    
    
    /**
     * @return the arabicChannel
     */
    public final DailyHadithPage getArabicChannel() {
        return arabicChannel;
    }


	/**
	 * @return the englishChannel
	 */
	public final DailyHadithPage getEnglishChannel() {
		return englishChannel;
	}

}
