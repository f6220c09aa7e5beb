/*
 * Edits one Account in a single form: profile name, ID, password, status and a presence popup. For
 * each entry of SERVICES it adds a one-item checkbox with a username field and a password field.
 * The constructor fills these from the account's getters through arrays kept in SERVICES order.
 * Save copies every field back into the same Account and passes it to MainMenu.saveProfile, which
 * stores the record and rebuilds the list. Both Save and Back end with resume, which shows the
 * profile list.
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
 * Edits a profile: the chat server ID, password, status and presence, and for each service an
 * on/off flag with its username and password. Save writes the record and returns to the list.
 */
public final class ProfileForm implements CommandListener {

    /**
     * Indexed by the presence code.
     */
    static final String[] PRESENCES = { "Online", "Away", "Extended Away", "Busy", "Invisible" };

    /**
     * The order fixes every service index in this class: 0 MSN, 1 Yahoo, 2 AIM, 3 ICQ, 4 Gmail, 5
     * Facebook. The getter arrays in the constructor and the setter calls in commandAction must
     * follow the same order.
     */
    private static final String[] SERVICES = { "MSN", "Yahoo", "AIM", "ICQ", "Gmail", "Facebook" };

    private Display display;
    private MainMenu parent;
    private Account account;
    private Form form;
    private TextField nameField;
    private TextField idField;
    private TextField passwordField;
    private TextField statusField;
    private ChoiceGroup presenceGroup;
    /**
     * These three arrays line up with SERVICES, one entry of each per service.
     */
    private ChoiceGroup[] serviceGroups = new ChoiceGroup[SERVICES.length];
    private TextField[] userFields = new TextField[SERVICES.length];
    private TextField[] passwordFields = new TextField[SERVICES.length];
    private Command saveCommand = new Command("Save", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 0);

    public ProfileForm(Display display, MainMenu parent, Account account) {
        this.display = display;
        this.parent = parent;
        this.account = account;
        form = new Form("Profile Edit");
        nameField = new TextField("Profile name:", account.getName(), 100, TextField.ANY);
        idField = new TextField("ID:", account.getJid(), 100, TextField.EMAILADDR);
        passwordField = new TextField("Password:", account.getPassword(), 100, TextField.PASSWORD);
        statusField = new TextField("Status:", account.getStatus(), 255, TextField.ANY);
        presenceGroup = new ChoiceGroup("Presence", Choice.POPUP, PRESENCES, null);
        // The presence code picks the popup entry, so it must lie between 0 and 4. PRESENCES
        // follows the codes that sendPresence maps to show values.
        presenceGroup.setSelectedIndex(account.getPresenceCode(), true);
        form.append(nameField);
        form.append(idField);
        form.append(passwordField);
        form.append(statusField);
        form.append(presenceGroup);
        // The flags, users and passwords arrays list their values in SERVICES order.
        int[] flags = { account.getMsnFlag(), account.getYahooFlag(), account.getAimFlag(),
                account.getIcqFlag(), account.getGmailFlag(), account.getFacebookFlag() };
        String[] users = { account.getMsnUsername(), account.getYahooUsername(),
                account.getAimUsername(), account.getIcqUsername(), account.getGmailUsername(),
                account.getFacebookUsername() };
        String[] passwords = { account.getMsnPassword(), account.getYahooPassword(),
                account.getAimPassword(), account.getIcqPassword(), account.getGmailPassword(),
                account.getFacebookPassword() };
        for (int i = 0; i < SERVICES.length; i++) {
            // A MULTIPLE group with one element acts as a checkbox, and the element's text names
            // the service.
            serviceGroups[i] = new ChoiceGroup("", Choice.MULTIPLE, new String[] { SERVICES[i] }, null);
            // Any nonzero stored flag shows as checked.
            serviceGroups[i].setSelectedIndex(0, flags[i] != 0);
            userFields[i] = new TextField(SERVICES[i] + " username:", users[i], 100, TextField.ANY);
            passwordFields[i] = new TextField(SERVICES[i] + " password:", passwords[i], 100,
                    TextField.PASSWORD);
            form.append(serviceGroups[i]);
            form.append(userFields[i]);
            form.append(passwordFields[i]);
        }
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private int flag(int service) {
        // Turns the checkbox into 1 or 0, so a stored flag of 2 is saved back as 1.
        return serviceGroups[service].isSelected(0) ? 1 : 0;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(saveCommand)) {
            account.setName(nameField.getString());
            // Only the ID is trimmed; every other field is stored exactly as typed.
            account.setJid(idField.getString().trim());
            account.setPassword(passwordField.getString());
            account.setStatus(statusField.getString());
            account.setPresenceCode(presenceGroup.getSelectedIndex());
            account.setMsnFlag(flag(0));
            account.setMsnUsername(userFields[0].getString());
            account.setMsnPassword(passwordFields[0].getString());
            account.setYahooFlag(flag(1));
            account.setYahooUsername(userFields[1].getString());
            account.setYahooPassword(passwordFields[1].getString());
            account.setAimFlag(flag(2));
            account.setAimUsername(userFields[2].getString());
            account.setAimPassword(passwordFields[2].getString());
            account.setIcqFlag(flag(3));
            account.setIcqUsername(userFields[3].getString());
            account.setIcqPassword(passwordFields[3].getString());
            account.setGmailFlag(flag(4));
            account.setGmailUsername(userFields[4].getString());
            account.setGmailPassword(passwordFields[4].getString());
            account.setFacebookFlag(flag(5));
            account.setFacebookUsername(userFields[5].getString());
            account.setFacebookPassword(passwordFields[5].getString());
            // For a new Account (id 0), saveProfile adds a record and sets the id on the account.
            parent.saveProfile(account);
        }
        // After Back the Account is left as it was, and no record is written.
        parent.resume();
    }
}
