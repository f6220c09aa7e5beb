/*
 * Shows a form holding the contact's current name. Rename sends a roster set on the connection
 * with the contact's address and the new name. It then sets the local alias and has the owner's
 * contacts redraw that address's entry. Either command returns to the contact list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Gives a contact a new name, in the roster and in the contact list.
 */
public final class RenameContactScreen implements CommandListener {

    private Display display;
    private ContactListScreen owner;
    private XmppConnection session;
    private Contact contact;
    private Form form;
    private TextField nameField;
    private Command renameCommand = new Command("Rename", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 0);

    public RenameContactScreen(Display display, ContactListScreen owner, XmppConnection session,
            Contact contact) {
        this.display = display;
        this.owner = owner;
        this.session = session;
        this.contact = contact;
        form = new Form("Rename Contact");
        nameField = new TextField("New name:", contact.getName(), 100, TextField.ANY);
        form.append(nameField);
        form.addCommand(renameCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(renameCommand)) {
            // The name is sent untrimmed, and an empty name is sent as it is.
            String name = nameField.getString();
            session.send("<iq type=\"set\" id=\"rename\"><query xmlns=\"jabber:iq:roster\"><item jid=\""
                    + XmlElement.escape(contact.getAddress()) + "\" name=\"" + XmlElement.escape(name)
                    + "\"/></query></iq>");
            // The alias is set before the refresh, so the redrawn entry shows the new name.
            contact.setAlias(name);
            owner.getContacts().refreshContact(contact.getAddress());
        }
        display.setCurrent(owner.getContactList());
    }
}
