/*
 * Entry point of the MIDlet. It stores itself in the static instance and shows a splash screen on
 * first start. On an unconditional destroy it closes the main gateway session and, where present,
 * that session's Gmail and Facebook connections.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WeBuzzTalk extends MIDlet implements CommandListener {

    public static WeBuzzTalk instance;
    private Display display = null;

    public WeBuzzTalk() {
        instance = this;
    }

    protected void startApp() {

        // Only the first startApp creates the splash screen. A resume after pauseApp finds display
        // already set and changes nothing.
        if (display == null) {
            display = Display.getDisplay(this);
            new SplashCanvas(display);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (unconditional) {
            GatewaySession session = ConnectionLogScreen.getInstance().getConnection();
            if (session != null) {
                session.closeConnection(false);
                if (session.getGmailConnection() != null) {
                    session.getGmailConnection().closeConnection(false);
                }
                if (session.getFacebookConnection() != null) {
                    session.getFacebookConnection().closeConnection(false);
                }
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    public void startProfile(Displayable displayable) {
        new MainMenu(Display.getDisplay(WeBuzzTalk.this), true);
    }
}
