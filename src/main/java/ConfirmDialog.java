/*
 * Shows a yes/no alert over whatever screen is current. When either command is chosen, it puts
 * that earlier screen back, then calls start on the callback for Yes or stop for any other
 * command.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog implements CommandListener {

    private Display display;

    private Displayable previous;

    private Lifecycle callback;

    private Command yesCommand = new Command("Yes", Command.OK, 1);

    private Command noCommand = new Command("No", Command.BACK, 99);

    public ConfirmDialog(Display display, String title, String prompt, Lifecycle callback) {

        Alert alert = new Alert(title, prompt, null, AlertType.INFO);
        alert.setTimeout(60000);

        // set commands
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        alert.setCommandListener(this);

        this.callback = callback;
        this.display = display;
        // Read before the alert is shown; otherwise the alert itself would be saved as the screen
        // to return to.
        previous = display.getCurrent();

        // show alert
        display.setCurrent(alert);

    }

    public final void commandAction(Command command, Displayable arg1) {

        // go back to previous screen
        if (display != null) {
            // The earlier screen is restored before the callback runs, so a screen that the
            // callback sets is not replaced afterward.
            display.setCurrent(previous);
        }

        // execute the callback
        if (command == yesCommand) {
            if (callback != null) {
                callback.start();
            }
        } else {
            if (callback != null) {
                callback.stop();
            }
        }

    }
}
