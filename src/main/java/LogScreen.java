/*
 * Holds a form titled "Log:" carrying one Roster command; when that command fires, the display
 * switches to the contact list from the ContactListScreen given at construction, and any other
 * command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class LogScreen implements CommandListener {
    private Form logForm;
    private Command rosterCommand;
    
    private Display display;
    private ContactListScreen screenProvider;

    public LogScreen(Display display,
                      ContactListScreen screenProvider) {
        this.display = display;
        this.screenProvider = screenProvider;
        logForm = new Form("Log:");
        rosterCommand = new Command("Roster", Command.OK, 0);
        logForm.addCommand(rosterCommand);
        logForm.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(rosterCommand)) {
            display.setCurrent(screenProvider.getContactList());
        }

    }
}
