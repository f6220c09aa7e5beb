/*
 * Keeps a mailbox made of a List and a detail Form, and both use one Back command. Each addMail
 * call appends the subject and snippet to mails and a row to the list, so a row's index is also
 * its index in mails. Selecting a row rebuilds the form from that entry. Back from the form
 * returns to the list, and Back from the list goes to the owner's contact list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * The mailbox: a list of the mails reported by the gateways and Gmail, each shown with the icon
 * that was current when it arrived. Selecting one shows its subject and snippet.
 */
public final class Icons implements CommandListener {

    /**
     * Set by the callers before each addMail.
     */
    public static Image mailIcon = Contact.loadImage("/imgs/mail_icon.png");

    private Display display;
    private ContactListScreen owner;
    private List list;
    private Form mailForm;
    /**
     * Each entry is a String[] of subject then snippet, in the same order as the list rows.
     */
    private Vector mails = new Vector();
    private Command backCommand = new Command("Back", Command.BACK, 0);

    public Icons(Display display, ContactListScreen owner) {
        this.display = display;
        this.owner = owner;
        list = new List("Mailbox", List.IMPLICIT);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        mailForm = new Form("");
        mailForm.addCommand(backCommand);
        mailForm.setCommandListener(this);
    }

    public final void addMail(String from, String subject, String snippet) {
        mails.addElement(new String[] { subject, snippet });
        // Uses whatever mailIcon holds at this moment; the row reads "sender: subject" with the
        // sender trimmed.
        list.append(from.trim() + ": " + subject, mailIcon);
    }

    public final void refresh() {
        // The count in the title changes only here, not in addMail.
        list.setTitle("Mailbox (" + mails.size() + ")");
    }

    public final void show() {
        display.setCurrent(list);
    }

    public final void commandAction(Command c, Displayable d) {
        // The index check skips SELECT when the list is empty and nothing is selected.
        if (c == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
            String[] mail = (String[]) mails.elementAt(list.getSelectedIndex());
            mailForm.deleteAll();
            mailForm.setTitle(mail[0]);
            mailForm.append(new StringItem("Subject: ", mail[0]));
            mailForm.append(new StringItem(null, mail[1]));
            display.setCurrent(mailForm);
        } else if (c == backCommand) {
            // d tells which screen issued Back, because both screens share backCommand.
            display.setCurrent(d == mailForm ? (Displayable) list : owner.getContactList());
        }
    }
}
