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
        passwordField = new TextField("Password:", account.getResource(), 100, TextField.PASSWORD);
        statusField = new TextField("Status:", account.getStatus(), 255, TextField.ANY);
        presenceGroup = new ChoiceGroup("Presence", Choice.POPUP, PRESENCES, null);
        presenceGroup.setSelectedIndex(account.getPresenceCode(), true);
        form.append(nameField);
        form.append(idField);
        form.append(passwordField);
        form.append(statusField);
        form.append(presenceGroup);
        int[] flags = { account.getRosterVersion(), account.getPriority(), account.getSequence(),
                account.getTries(), account.getMode(), account.getTtl() };
        String[] users = { account.getPhoto(), account.getGroup(), account.getUser(),
                account.getBio(), account.getSender(), account.getSignature() };
        String[] passwords = { account.getNickname(), account.getEmail(), account.getFullName(),
                account.getLastMessage(), account.getSubject(), account.getAvatar() };
        for (int i = 0; i < SERVICES.length; i++) {
            serviceGroups[i] = new ChoiceGroup("", Choice.MULTIPLE, new String[] { SERVICES[i] }, null);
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
        return serviceGroups[service].isSelected(0) ? 1 : 0;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(saveCommand)) {
            account.setName(nameField.getString());
            account.setUser(idField.getString().trim());
            account.setResource(passwordField.getString());
            account.setStatus(statusField.getString());
            account.setPresenceCode(presenceGroup.getSelectedIndex());
            account.setRosterVersion(flag(0));
            account.setPhoto(userFields[0].getString());
            account.setNickname(passwordFields[0].getString());
            account.setPriority(flag(1));
            account.setGroup(userFields[1].getString());
            account.setEmail(passwordFields[1].getString());
            account.setSequence(flag(2));
            account.setJid(userFields[2].getString());
            account.setFullName(passwordFields[2].getString());
            account.setTries(flag(3));
            account.setBio(userFields[3].getString());
            account.setLastMessage(passwordFields[3].getString());
            account.setMode(flag(4));
            account.setSender(userFields[4].getString());
            account.setSubject(passwordFields[4].getString());
            account.setTtl(flag(5));
            account.setSignature(userFields[5].getString());
            account.setAvatar(passwordFields[5].getString());
            parent.saveProfile(account);
        }
        parent.resume();
    }
}
