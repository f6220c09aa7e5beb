/*
 * Keeps the profile list, where row 0 is a fixed entry and each later row stands for one Account
 * loaded from the "Profiles" record store. A second store, "Registered", holds the registered flag
 * only as whether it has any record. Selecting row 0 opens RegistrationForm until registered is
 * set and ProfileForm after that. A profile row starts the connection log screen with its Account.
 * Edits come back through save and saveProfile, which write the record and rebuild the list, so
 * accounts and the rows stay in step.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The profile list, one Account per record. Entry 0 registers a new ID until one is registered,
 * then adds a new profile; selecting a profile connects with it.
 */
public final class MainMenu implements CommandListener {

    private Display display;
    private List list;
    private RecordStore recordStore;
    /**
     * accounts[i] belongs to list row i + 1, because row 0 is the fixed entry.
     */
    private Vector accounts = new Vector();
    private boolean registered = false;
    private RegistrationForm registrationForm;
    private Command editCommand = new Command("Edit Profile", Command.ITEM, 1);
    private Command servicesCommand = new Command("Services", Command.ITEM, 2);
    private Command updateCommand = new Command("Check for Updates", Command.ITEM, 3);
    private Command exitCommand = new Command("Exit", Command.EXIT, 4);

    public MainMenu(Display display) {
        this(display, false);
    }

    /**
     * With checkUpdate the update check runs first, and it shows the list through resume.
     */
    public MainMenu(Display display, boolean checkUpdate) {
        this.display = display;
        list = new List("Profiles", List.IMPLICIT);
        list.addCommand(editCommand);
        list.addCommand(servicesCommand);
        list.addCommand(updateCommand);
        list.addCommand(exitCommand);
        list.setCommandListener(this);
        try {
            // Any record in this store means registered.
            RecordStore flagStore = RecordStore.openRecordStore("Registered", true);
            registered = flagStore.getNumRecords() > 0;
            flagStore.closeRecordStore();
            recordStore = RecordStore.openRecordStore("Profiles", true);
        } catch (RecordStoreException e) {
            // If opening fails, recordStore can stay null; loadProfiles then catches the exception
            // and lists only row 0.
            e.printStackTrace();
        }
        loadProfiles();
        if (checkUpdate) {
            new UpdateChecker(display, this);
        } else {
            resume();
        }
    }

    private void loadProfiles() {
        accounts.removeAllElements();
        list.deleteAll();
        // Row 0 changes text and icon with registered, so loadProfiles must rerun after registered
        // changes.
        list.append(registered ? "Add new profile..." : "Register new ID...",
                registered ? Contact.webOfflineIcon : Contact.registerIcon);
        try {
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                Account account = new Account();
                // Records that fail to deserialize get no row, which keeps row i + 1 matched to
                // accounts[i].
                if (account.deserialize(recordStore.getRecord(id))) {
                    // Keeping the record id lets saveProfile overwrite this record instead of
                    // adding a new one.
                    account.setAccountId(id);
                    accounts.addElement(account);
                    list.append(account.getName(), Contact.webOnlineIcon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resume() {
        display.setCurrent(list);
    }

    public final boolean isRegistered() {
        return registered;
    }

    public final void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Keeps the registered flag, and adds the ID just registered as a new profile.
     */
    public final void save() {
        try {
            RecordStore flagStore = RecordStore.openRecordStore("Registered", true);
            // A single flag record is added the first time registered is saved; this method never
            // removes it.
            if (registered && flagStore.getNumRecords() == 0) {
                flagStore.addRecord(new byte[] { 1 }, 0, 1);
            }
            flagStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // registrationForm is set only when row 0 was chosen while unregistered. It is cleared
        // before saving, so a later save cannot add the same profile twice.
        if (registered && registrationForm != null) {
            Account account = new Account(registrationForm);
            registrationForm = null;
            saveProfile(account);
        }
    }

    /**
     * Writes the profile's record, a new one when it has no id yet, and lists it.
     */
    final void saveProfile(Account account) {
        try {
            byte[] data = account.serialize();
            // An id of 0 means no record yet, since MIDP record ids start at 1.
            if (account.getAccountId() != 0) {
                recordStore.setRecord(account.getAccountId(), data, 0, data.length);
            } else {
                account.setAccountId(recordStore.addRecord(data, 0, data.length));
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // The selection is kept across the rebuild when it still fits: with row 3 selected and
        // only 3 rows after loading, row 0 is selected.
        int selected = list.getSelectedIndex();
        loadProfiles();
        list.setSelectedIndex(selected < list.size() ? selected : 0, true);
    }

    private Account selectedAccount() {
        int index = list.getSelectedIndex();
        // Row 0 gives null; row 2 gives accounts[1].
        return index > 0 ? (Account) accounts.elementAt(index - 1) : null;
    }

    public final void commandAction(Command c, Displayable d) {
        Account account = selectedAccount();
        if (c == List.SELECT_COMMAND) {
            if (account != null) {
                ConnectionLogScreen.getInstance().init(display, account);
            } else if (registered) {
                new ProfileForm(display, this, new Account());
            } else {
                registrationForm = new RegistrationForm(display, list, list, this);
            }
        } else if (c == editCommand) {
            // Edit on row 0 opens a blank Account, which saveProfile stores as a new record.
            new ProfileForm(display, this, account != null ? account : new Account());
        } else if (c == servicesCommand && account != null) {
            new ServicesEditScreen(display, account, recordStore);
        } else if (c == updateCommand) {
            // Passes no menu, unlike the update check started by the constructor.
            new UpdateChecker(display, null);
        } else if (c == exitCommand) {
            WeBuzzTalk.instance.destroyApp(true);
            WeBuzzTalk.instance.notifyDestroyed();
        }
    }
}
