/*
 * Shows a form with an interactive 0–10 gauge set from the host's stored volume, and puts it on
 * screen as soon as it is built. Set writes the gauge back scaled by ten, while Cancel discards
 * it, and both return to the host's contact list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class VolumeControlScreen  implements CommandListener {

    private Display display;

    private Form form;
    private Gauge volumeGauge;
    private Command setCommand;
    private Command cancelCommand;

    private ContactListScreen host;

    public VolumeControlScreen(Display display, ContactListScreen host) {
        this.display = display;
        this.host = host;

        // Integer division below truncates the stored volume, so a stored 45 opens the gauge at 4.
        form = new Form("Volume control");
        // Gauge runs 0..10, the stored volume 0..100
        volumeGauge = new Gauge("Set current volume", true, 10,
                host.getSettings().getVolume() / 10);

        form.append(volumeGauge);

        // Both commands are BACK type, and the lower priority value ranks Set ahead of Cancel.
        setCommand = new Command("Set", Command.BACK, 0);
        cancelCommand = new Command("Cancel", Command.BACK, 1);

        form.addCommand(setCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        display.setCurrent(form);
    }
    
    public final void commandAction(Command c, Displayable d) {
        if (c.equals (setCommand)) {
            // A gauge value of 0 is stored as 1 rather than 0, and any other value is multiplied
            // by ten, so 7 is stored as 70.
            host.getSettings().setVolume(volumeGauge.getValue() == 0
                ? 1 : volumeGauge.getValue() * 10);
            display.setCurrent(host.getContactList());
            return;
        }
        if (c.equals (cancelCommand)) {
            display.setCurrent(host.getContactList());
            return;
        }
    }
    
}
