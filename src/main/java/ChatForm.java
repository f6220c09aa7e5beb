/*
 * Shows one conversation with a contact: a locked MessageView above a text field, with Send, Back
 * and Emoticons commands. Send wraps the typed text in an XMPP chat stanza and picks the Gmail,
 * Facebook or main session connection from the contact's address. It then records the text with
 * the contact and clears the field. The item command handler quotes an earlier message back into
 * the field, and a static counter tallies sends across every instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class ChatForm implements CommandListener, ItemCommandListener {

    private ContactListScreen owner;
    private Contact contact;
    private Form form;
    private Display display;
    private TextField messageField;
    private MessageView textLayout;
    /**
     * Static, so it counts the session's sends across all chat forms.
     */
    private static int sentCount = 0;
    private Command sendCommand;
    private Command backCommand;
    private Command emoticonsCommand;
    private Command quoteCommand = new Command("Quote", Command.ITEM, 1);

    public ChatForm(Display display, ContactListScreen owner, Contact contact) {
        this.owner = owner;
        this.contact = contact;
        this.display = display;
        form = new Form(contact.getName());
        textLayout = new MessageView(display);
        // The view is sized to the contact list screen's width and locked after its icon is added.
        // It is appended before the input field, so these two are form items 0 and 1.
        textLayout.setMaxWidth(owner.getContactList().getWidth());
        textLayout.addImage(Contact.getStatusIcon(0));
        textLayout.lock();

        messageField = new TextField("", "", 2000, TextField.ANY);

        form.append(textLayout);
        form.append(messageField);
        sendCommand = new Command("Send", Command.EXIT, 0);
        form.addCommand(sendCommand);
        backCommand = new Command("Back", Command.OK, 0);
        emoticonsCommand = new Command("Emoticons", Command.OK, 0);
        form.addCommand(emoticonsCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        try {
            Thread.sleep(200);            
        } catch (Exception e) {
        }
    }

    public final Form getForm() {
        return form;
    }

    public final void show() {
        display.setCurrent(form);
        display.setCurrentItem(messageField);
    }

    public final void commandAction(Command c, Displayable d) {
        // Blank or whitespace-only input is ignored: nothing is counted or sent, and the field
        // keeps its text.
        if (c.equals(sendCommand) && !messageField.getString().trim().equals("")) {
             sentCount +=1;

            // A match requires at least one character before the domain, since indexOf must be
            // greater than 0. Each message goes through exactly one connection.
            if (contact.getAddress() != null && contact.getAddress().indexOf("@gmail.com") > 0) {
                // The Gmail variant adds the google:nosave element with value disabled and uses
                // the Gmail connection's full JID as the from address.
                owner.getSession().getGmailConnection().send("<message to=\"" + contact.getAddress() + "\" from=\"" + owner.getSession().getGmailConnection().getFullJid() + "\" type=\"chat\" id=\"" + contact.getMessageId() + "\">"
                        + "<nos:x value=\"disabled\" xmlns:nos=\"google:nosave\"/>"
                        + "<body>" + XmlElement.escape(messageField.getString()) + "</body></message>");
            } else if (contact.getAddress() != null && contact.getAddress().indexOf("@chat.facebook.com") > 0) {
                owner.getSession().getFacebookConnection().send("<message to=\"" + contact.getAddress()
                        + "\" from=\"" + owner.getSession().getFacebookConnection().getFullJid() + 
                        "\" type=\"chat\" id=\"" + contact.getMessageId() + "\">"
                        + "<body>" + XmlElement.escape(messageField.getString()) + "</body></message>");
            } else {
                // Every other address, including a null one, goes through the main session, with
                // the owner's name as the from value.
                owner.getSession().send("<message to=\"" + contact.getAddress() + "\" from=\""
                        + owner.getName() + "\" type=\"chat\" id=\"" + contact.getMessageId()
                        + "\">" + "<body>" + XmlElement.escape(messageField.getString()) + "</body></message>");
               
            }
            contact.addMessage(messageField.getString(), false);
            messageField.setString("");
        } else if (c.equals(backCommand)) {
            display.setCurrent(owner.getContactList());
        } else if (c.equals(emoticonsCommand)) {
            new EmoticonPicker(display, messageField);
        }
    }

    /**
     * Replaces each occurrence of oldString with newString and resumes each search just after the
     * inserted text, so inserted text is never rescanned. j starts at minus newString's length so
     * that the first search begins at 0. For example, with "\n" replaced by "\n>", "a\nb" gives i
     * = 1 and becomes "a\n>b"; the next search starts at 3 and finds nothing.
     */
    private static String replaceAll(String string, String oldString, String newString) {
        int j = (0 - newString.length());
        int i;
        while ((i = string.indexOf(oldString, j + newString.length())) != -1) {
            string = (string.substring(0, i)
                    + newString + string.substring(i + oldString.length(), string.length()));
            j = i;
        }
        return string;
    }

    // quotes the selected message into the input field
    public final void commandAction(Command c, Item item) {
        // Form items from index 2 onward are treated as messages, newest first. Form index 2
        // quotes the last message in the contact's list, and index 3 quotes the one before it.
        // Items 0 and 1 never match, so the field is left untouched.
        int index = -1;
        for (int i = 2; i < form.size(); i++) {
            if (form.get(i).equals(item)) {
                index = i - 2;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        // Every line gets a leading ">", so "hi\nyo" becomes ">hi\n>yo". The added trailing
        // newline leaves the caret on a fresh line.
        String s = replaceAll(">" + contact.getMessages().elementAt(
                (contact.getMessages().size() - 1) - index).toString(), "\n", "\n>");
        messageField.setString(s + "\n");
        display.setCurrentItem(messageField);
    }

    public final Command getDefaultCommand() {
        return quoteCommand;
    }

    public final void setTextLayout(MessageView messageView) {
        this.textLayout = messageView;
    }

    /**
     * Package-private, so only classes in this package can clear the shared count.
     */
    static void resetSentCount() {
        sentCount = 0;
    }

    public static int getSentCount() {
        return sentCount;
    }
}
