/*
 * Checks in the background whether the update server lists a version different from the MIDlet's
 * own, and if so asks the user whether to install it. The constructor records the current screen
 * and starts a worker thread. run fetches the version text, then shows a confirm dialog, resumes
 * the parent menu, or reports the outcome in an alert. start and stop implement Lifecycle, and
 * this object is passed to the confirm dialog. Without a parent, a wait alert is shown while
 * checking and a result alert afterwards.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class UpdateChecker implements Runnable, Lifecycle {
    private Display display;
    private Displayable previousScreen;
    private MainMenu parent;
    private Alert waitAlert = new Alert("",
        "Please wait while checking for new version.", null, AlertType.INFO);
    
    /**
     * Grows one character at a time from the response; set to null when the request fails, which
     * run reports as a failed check.
     */
    private String latestVersion = new String();
    
    private Thread worker = null;
    
    public UpdateChecker(Display display, MainMenu parent) {
        this.parent = parent;
        this.display = display;
        previousScreen = display.getCurrent();
        
        // Only a parentless check shows the wait alert, with a ten-minute timeout (600000 ms) so
        // it stays up until run replaces it.
        if(parent==null) {
            display.setCurrent(waitAlert, previousScreen);
            waitAlert.setTimeout(10 * 60 * 1000);
        }
        
        worker = new Thread(this);
        worker.start();
    }
    
    public void run() {
        try {
            if(isNewVersionAvailable()) {

                // The wait alert is replaced by the earlier screen, with a short pause before the
                // dialog appears.
                if(parent == null) {
                    display.setCurrent(previousScreen);
                    Thread.currentThread().sleep(100);
                }
                String text = "New version is available!\nWould like to install version "
                    + latestVersion + "?";
                new ConfirmDialog(display, "Install New Version", text, this);
                
            } else if(parent != null) {
                parent.resume();
            } else {
                Alert alert = new Alert("", latestVersion == null ? "Could not check for a new version."
                    : "Current version is up to date.", null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, previousScreen);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Any difference from the installed version counts as available, not only a higher number;
     * installed 1.2 against a response of 1.1 still returns true.
     */
    private boolean isNewVersionAvailable() {
        HttpConnection c = null;
        InputStream is = null;
        boolean res = false;
        try{
            String url = "http://updates.example/im/vers/app_ver";
            c = (HttpConnection)Connector.open(url);
            c.setRequestMethod(HttpConnection.POST);
            is = c.openInputStream();
            int ch;
            while ((ch = is.read()) != -1) {
                latestVersion = latestVersion + (char)ch;
            }
            String currentVersion = WeBuzzTalk.instance.getAppProperty("MIDlet-Version");
            if(!currentVersion.equals(latestVersion)) {
                res = true;
            }
        } catch(IOException ioe){
            System.out.println(ioe.getMessage());
            // null tells run the check failed, so it does not report the version as up to date
            latestVersion = null;
        } finally{
            try{
                if(is != null) is.close();
                if(c != null) c.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    
    public void start() {
        try {
            String url = "http://updates.example/im/vers/new/app.jad";
            WeBuzzTalk.instance.platformRequest(url);
            // After the descriptor URL is handed to the platform, the MIDlet destroys itself and
            // notifies that it has ended.
            WeBuzzTalk.instance.destroyApp(true);
            WeBuzzTalk.instance.notifyDestroyed();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void stop() {
        if(parent != null) {
            parent.resume();
        }
    }
}
