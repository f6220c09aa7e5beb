/*
 * Runs a single log screen for a connection session. init stores the Display and Account, shows
 * the form, and creates the GatewaySession with this screen as its argument. After that, log
 * entries stack newest-first on the form. showContactList hands a session to a new
 * ContactListScreen. The close command resets the account counter, closes the session and builds a
 * MainMenu on the same display. init must run before showLogScreen, showContactList or closing,
 * because those use the display and account it sets.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * This class creates initial session screen with connection
 * status. It creates new connections and logs in
 */
public final class ConnectionLogScreen implements CommandListener {
 
    /***************************************************************************
     * 
     *                               CORE FIELDS
     * 
     ***************************************************************************/

    private Form logForm;

    private Command closeCommand;
       
    
    /**
     * Created in init and null until then, which commandAction checks before closing it.
     */
    private GatewaySession connection;
    
    private ContactListScreen contactListScreen;
    
    private Display display;
    
    private Account settings;
    
    private static ConnectionLogScreen instance = null;
    
    
    /***************************************************************************
     * 
     *                                  METHODS
     * 
     ***************************************************************************/
    
    public static ConnectionLogScreen getInstance() {
    	// Created on the first call and reused afterwards, so every caller shares one form and one
    	// session.
    	if (instance == null)
    		instance =  new ConnectionLogScreen();
    	return instance;
    }
    
    
    private ConnectionLogScreen() {
        closeCommand = new Command("Close Session", Command.OK, 0);
        logForm = new Form("Connection Log");
        logForm.setCommandListener(this);
        logForm.addCommand(closeCommand);     
        
     }
    
    
    /**
     * Returns whatever was on screen before the switch, so the caller can put it back later.
     */
    public final Displayable showLogScreen() {
    	Displayable tmp = display.getCurrent();
    	display.setCurrent(logForm);
    	return tmp;
    }
    
    
    public final void init(Display display, Account account) {
    	this.display = display;
    	this.settings = account;
    	display.setCurrent(logForm);
    	connection = new GatewaySession(this);
    }
    
    
    public final void showContactList(GatewaySession session) {
    	contactListScreen = new ContactListScreen(display, settings);
        contactListScreen.setSession(session);
        contactListScreen.show();
    }
    

    public final void log(String text) {
        
        Calendar cal;
        
        // Any exception is discarded, so a logging call never throws into the caller.
        try {
        	cal = Calendar.getInstance();
        	int hours = cal.get(Calendar.HOUR_OF_DAY);
             
            String log = hours + ":" + ((cal.get(Calendar.MINUTE) < 10) ? "0" + cal.get(Calendar.MINUTE) : "" + cal.get(Calendar.MINUTE)) + ":" + ((cal.get(Calendar.SECOND) < 10) ? "0" : "") + cal.get(Calendar.SECOND) + " ";
        
            // Keeps the form bounded: with more than ten items the bottom (oldest) entry is
            // removed before the new one goes on top, so the form holds at most eleven entries.
            if (logForm.size() > 10)
            	logForm.delete(logForm.size() - 1);
            
            StringItem item = new StringItem(null, text);
            item.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
            logForm.insert(0, item);
        } catch (Exception e) {
        	
        }
          
    }
    
    
    public final Display getDisplay() {
    	return display;
    }
    
    
    public final Account getSettings() {
    	return settings;
    }
    

    public final GatewaySession getConnection() {
    	return connection;
    }
    
    
    public final ContactListScreen getContactListScreen() {
		return contactListScreen;
	}

    
	public final void commandAction(Command c, Displayable d) {
        
        if (c.equals(closeCommand)) {
            // The counter is reset first, and the session close is skipped if init never ran.
            settings.resetCounter(0);
            if (connection != null)
                connection.closeConnection(false);          
            new MainMenu(display);
        }
         
    }
    
	
	private String logUrl = "http://www.chatlink.example/im/status.php?action=LOG&data=";
	
    public final void postLog(String log, boolean twice) {
    	HttpConnection conn = null;
		OutputStream os = null;
		
		try {
			
			// The text is appended to the query as given, and logUrl keeps the last URL used.
			logUrl = "http://www.chatlink.example/im/status.php?action=LOG&data=" + log;
			
			conn = (HttpConnection)Connector.open(logUrl);
				
			conn.setRequestMethod("POST");	
			// The body stays empty; the flush and getResponseCode push the POST out and wait for
			// the reply, whose code is ignored.
			os = conn.openOutputStream();		
			os.flush();
			
			conn.getResponseCode();
		
		} catch (IOException ioe) {
	    	System.out.println(ioe.getMessage());				
		} finally {
			// The stream and then the connection are closed even when the request failed; errors
			// while closing are dropped.
			try {
				if (os != null)
					os.close();
				if (conn != null)
					conn.close();
			} catch (IOException ioe) {}
		}
	}
	
	
	public final void clearLog() {
		logForm.deleteAll();
	}
    
}
