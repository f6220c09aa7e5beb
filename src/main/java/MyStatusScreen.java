/*
 * Builds a form preset from the owner's settings, with an exclusive choice over
 * ProfileForm.PRESENCES at the current presence code and the current status text. Set writes both
 * back into the settings and then sends presence on the gateway session. It also sends on the
 * Gmail and Facebook connections, but only on those that exist and are not closed. Either command
 * then returns to the contact list.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Sets the presence code and status text of the account and sends the new presence on every open
 * connection.
 */
public final class MyStatusScreen implements CommandListener {

    private Display display;
    private ContactListScreen owner;
    private Form form;
    private ChoiceGroup presenceGroup;
    private TextField statusField;
    private Command setCommand = new Command("Set", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 0);

    public MyStatusScreen(ContactListScreen owner, Display display) {
        this.display = display;
        this.owner = owner;
        form = new Form("My Status");
        presenceGroup = new ChoiceGroup("Presence", Choice.EXCLUSIVE, ProfileForm.PRESENCES, null);
        // The stored presence code is used as an index, so it must be between 0 and 4.
        presenceGroup.setSelectedIndex(owner.getSettings().getPresenceCode(), true);
        statusField = new TextField("Status:", owner.getSettings().getStatus(), 255, TextField.ANY);
        form.append(presenceGroup);
        form.append(statusField);
        form.addCommand(setCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(setCommand)) {
            // The settings are written first, then each connection is sent its presence.
            owner.getSettings().setPresenceCode(presenceGroup.getSelectedIndex());
            owner.getSettings().setStatus(statusField.getString());
            GatewaySession session = owner.getSession();
            session.sendPresence();
            // A missing or closed Gmail or Facebook connection is skipped, with no error shown.
            if (session.getGmailConnection() != null && !session.getGmailConnection().isClosed()) {
                session.getGmailConnection().sendPresence();
            }
            if (session.getFacebookConnection() != null && !session.getFacebookConnection().isClosed()) {
                session.getFacebookConnection().sendPresence();
            }
        }
        display.setCurrent(owner.getContactList());
    }
}
