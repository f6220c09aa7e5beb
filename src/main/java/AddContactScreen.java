/*
 * Shows a form for a contact ID and nickname as soon as it is built. On Add, the ID is trimmed and
 * lowercased, and an empty ID brings up an alert that leads back to the form. Otherwise the screen
 * sends a roster set and then a subscribe presence on the given connection. Both Back and a
 * successful Add return to the screen that was current before.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a contact ID and nickname; Add puts the contact in the roster and asks for its
 * subscription.
 */
public final class AddContactScreen implements CommandListener {

    private Display display;
    private Displayable previous;
    private XmppConnection session;
    private Form form;
    private TextField idField;
    private TextField nickField;
    private Command addCommand = new Command("Add", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 0);

    public AddContactScreen(Display display, Displayable previous, XmppConnection session) {
        this.display = display;
        this.previous = previous;
        this.session = session;
        form = new Form("Add Contact");
        idField = new TextField("Contact ID:", "", 100, TextField.EMAILADDR);
        nickField = new TextField("Nick Name:", "", 50, TextField.ANY);
        form.append(idField);
        form.append(nickField);
        form.addCommand(addCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(addCommand)) {
            // Trimming and lowercasing come before the empty check, so "  User@Server " is sent as
            // "user@server" and an ID of only spaces is rejected.
            String jid = idField.getString().trim().toLowerCase();
            if (jid.equals("")) {
                Alert alert = new Alert("Add Contact", "Please enter the contact ID", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                // The alert stays until it is dismissed, then the form comes back with its text
                // kept; the return keeps the screen from leaving the form.
                display.setCurrent(alert, form);
                return;
            }
            // The ID and the nickname are XML-escaped; the nickname is sent untrimmed.
            session.send("<iq type=\"set\" id=\"add\"><query xmlns=\"jabber:iq:roster\"><item jid=\""
                    + XmlElement.escape(jid) + "\" name=\"" + XmlElement.escape(nickField.getString())
                    + "\"/></query></iq>");
            session.send("<presence to=\"" + XmlElement.escape(jid) + "\" type=\"subscribe\"/>");
        }
        // Reached after a successful Add as well as after Back.
        display.setCurrent(previous);
    }
}
