/*
 * Runs the contact-list screen that follows login: an implicit List plus a set of menu commands
 * whose actions open other screens, manage contacts or end the session. The constructor only
 * builds the empty list, and show() then makes it current, adds the commands, creates the helper
 * screens and the ContactList model, and registers this object as listener. commandAction is the
 * single dispatcher for every command. Other screens read and update shared state here (name, last
 * mail date and id, status vectors, session) through getters and setters. Any command that uses
 * the session needs setSession to have been called first.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ContactListScreen implements CommandListener {

    private Display display;
    private GatewaySession session;
    private Command backCommand;
    private Account account;
    private List contactList;
    private Command deleteCommand;
    private Command addCommand;
    private Command statusCommand;
    private Command mailboxCommand;
    private ContactList contacts;
    private String name = "";
    private String lastMailDate = "";
    private String lastMailTid = "";
    private Icons mailboxScreen;
    /**
     * These three status vectors are returned by reference from their getters, so every caller
     * reads and changes the same instances.
     */
    private Vector onlineStatuses = new Vector();
    private Vector awayStatuses = new Vector();
    private Vector dndStatuses = new Vector();
    private Command renameCommand;
    private Command translateCommand;
    private Command listenCommand;
    /**
     * Captured when the screen is constructed; on Back, the elapsed whole seconds since this
     * moment go into the usage message.
     */
    private long startTime = new Date().getTime();
    private Player player = null;
    private Command hadithArabicCommand;
    private Command hadithEnglishCommand;

    /**
     * Closes any previous player first so only one is held. The volume is set from
     * getSettings().getVolume(). Errors are printed and not thrown.
     */
    public void playMidi(String fileName) {
        try {
            if (player != null) {
                player.close();
            }

            player = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
            if (player.getState() != Player.STARTED) {
                player.realize();
                // get volume control for MIDI
                Control[] c = player.getControls();
                for (int i = 0; i < c.length; i++) {
                    if (c[i] instanceof VolumeControl) {
                        try {
                            // The level is written only when it differs from the account's volume
                            // setting, and a failure here skips just this control while the player
                            // still starts.
                            if (((VolumeControl) c[i]).getLevel() != this.getSettings().getVolume()) {
                                ((VolumeControl) c[i]).setLevel(this.getSettings().getVolume());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ContactListScreen(Display display, Account account) {
        this.display = display;
        this.account = account;
        this.name = account.getJid();
        // IMPLICIT means that selecting an entry fires List.SELECT_COMMAND, which commandAction
        // handles in its final else branch.
        contactList = new List("Contact list", List.IMPLICIT);
        // The sent count is reset here, so the count that Back reports is what
        // ChatForm.getSentCount returns after this screen was created.
        ChatForm.resetSentCount();
    }

    public void show() {
        display.setCurrent(contactList);

        backCommand = new Command("Back", Command.BACK, 10);
        contactList.addCommand(backCommand);
        deleteCommand = new Command("Delete Contact", Command.BACK, 4);
        contactList.addCommand(deleteCommand);
        addCommand = new Command("Add Contact", Command.BACK, 2);
        contactList.addCommand(addCommand);
        // All commands use type BACK, so their order in the menu comes from the priority, where a
        // lower value ranks first: My Status 0, Mailbox 1, Add 2, Rename 3, Delete 4, Translate
        // and both Hadith commands 5, Listen 6, Back 10.
        statusCommand = new Command("My Status", Command.BACK, 0);
        contactList.addCommand(statusCommand);
        mailboxCommand = new Command("Mailbox", Command.BACK, 1);
        contactList.addCommand(mailboxCommand);
        renameCommand = new Command("Rename Contact", Command.BACK, 3);
        contactList.addCommand(renameCommand);
        // Translate is offered only when account.getTranslatorFlag() is nonzero; the two Hadith
        // commands below are likewise gated by getArabicHadithFlag and getEnglishHadithFlag.
        if (account.getTranslatorFlag() != 0) {
            translateCommand = new Command("Translate", Command.BACK, 5);
            contactList.addCommand(translateCommand);
        }
        listenCommand = new Command("Listen", Command.BACK, 6);
        contactList.addCommand(listenCommand);
        if (account.getArabicHadithFlag() != 0) {
            hadithArabicCommand = new Command("Hadith(Arabic)", Command.BACK, 5);
            contactList.addCommand(hadithArabicCommand);
        }
        if (account.getEnglishHadithFlag() != 0) {
            hadithEnglishCommand = new Command("Hadith(English)", Command.BACK, 5);
            contactList.addCommand(hadithEnglishCommand);
        }

        // The LogScreen instance is not stored here; commandAction later reaches a log screen
        // through getSession().getLogScreen().
        new LogScreen(display, this);
        mailboxScreen = new Icons(display, this);
        contactList.setCommandListener(this);
        // The ContactList model is created last and takes this screen, after the list and its
        // listener are already in place.
        contacts = new ContactList(this);
    }

    public ContactList getContacts() {
        return contacts;
    }

    public List getContactList() {
        return contactList;
    }

    public Account getSettings() {
        return account;
    }

    public Display getDisplay() {
        return display;
    }

    public void commandAction(Command cmd, Displayable d) {
        // Back posts a usage record, closes the main connection and then any Gmail or Facebook
        // connection, and returns to MainMenu. The commands created only under an account flag
        // stay null when that flag is zero, and cmd.equals(null) is false, so those branches can
        // never match.
        if (cmd.equals(backCommand)) {
            // Milliseconds are divided by 1000 and truncated; for example, 125900 ms elapsed gives
            // 125.
            long timerSession = (new Date().getTime() - startTime) / 1000;

            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date sentTime = c.getTime();
            // The instant is moved back by 5 hours, which is 18000000 ms. getTime() on the UTC
            // Calendar returns the current instant, and Date.toString then formats it in the
            // default time zone.
            sentTime = new Date(sentTime.getTime() - 1000 * 60 * 60 * 5);
            String mytime = sentTime.toString();
            String appVer = WeBuzzTalk.instance.getAppProperty("MIDlet-Version");
            String outputVer = "WeBuzz ver " + appVer;
            String userID = account.getJid();
            String device = System.getProperty("microedition.platform");
            // The fields are comma-separated in this order: time, version text, account JID,
            // seconds on screen, sent count and platform name. The whole record is URL-encoded
            // before it is posted.
            String statsMsg = mytime + "," + outputVer + "," + userID + "," + timerSession + "," + ChatForm.getSentCount() + "," + device;
            getSession().getLogScreen().postLog(urlEncode(statsMsg), false);
            session.closeConnection(false);

            if (session.getGmailConnection() != null) {
                session.getGmailConnection().closeConnection(false);
            }
            if (session.getFacebookConnection() != null) {
                session.getFacebookConnection().closeConnection(false);
            }
            new MainMenu(display);
        } else if (cmd.equals(deleteCommand) && contactList.size() > 0) {
            Contact entry = contacts.getEntry(contactList.getSelectedIndex());
            // An unsubscribe presence goes to the server before the contact is dropped from the
            // local model.
            session.send("<presence to=\"" + entry.getAddress() + "\"" + " type=\"unsubscribe\"/>");
            contacts.removeContact(entry.getAddress());
        } else if (cmd.equals(renameCommand) && contactList.size() > 0) {
            new RenameContactScreen(display, this, session, contacts.getEntry(contactList.getSelectedIndex()));
        } else if (cmd.equals(addCommand)) {
            displayNextScreen();
        } else if (cmd.equals(statusCommand)) {
            new MyStatusScreen(this, display);
        } else if (cmd.equals(mailboxCommand)) {
            mailboxScreen.show();
        } else if (cmd.equals(listenCommand)) {
            new VolumeControlScreen(display, this);
        } else if (cmd.equals(translateCommand)) {
            new TranslationForm(display, this, "");
        } else if (cmd.equals(hadithArabicCommand)) {
            DailyHadithPage hadith = session.getArabicChannel();
            hadith.show(display);
        } else if (cmd.equals(hadithEnglishCommand)) {
            DailyHadithPage hadith = session.getEnglishChannel();
            hadith.show(display);
        } else {
            if (contactList.size() > 0) {
                Contact entry = contacts.getEntry(contactList.getSelectedIndex());
                entry.clearUnread();
                contacts.refreshContact(entry.getAddress());
            }
        }
    }

    private void displayNextScreen() {
        // The current displayable is passed along as the screen that AddContactScreen receives to
        // go back to.
        new AddContactScreen(display, display.getCurrent(), session);
    }

    public GatewaySession getSession() {
        return session;
    }

    public void setSession(GatewaySession session) {
        this.session = session;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastMailDate() {
        return lastMailDate;
    }

    public void setLastMailDate(String status) {
        this.lastMailDate = status;
    }

    public Icons getMailboxScreen() {
        return mailboxScreen;
    }

    public String getLastMailTid() {
        return lastMailTid;
    }

    public void setLastMailTid(String l) {
        lastMailTid = l;
    }

    public Vector getAwayStatuses() {
        return awayStatuses;
    }

    public Vector getOnlineStatuses() {
        return onlineStatuses;
    }

    public Vector getDndStatuses() {
        return dndStatuses;
    }

    /**
     * Encodes a string in the form-encoding style: ASCII letters, digits and . - * _ are kept, a
     * space becomes '+', and every other char becomes '%' plus two uppercase hex digits of its low
     * byte. For example, "a b,c" becomes "a+b%2Cc".
     */
    static String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || ch == '.' || ch == '-' || ch == '*' || ch == '_') {
                sb.append(ch);
            } else if (ch == ' ') {
                // Because spaces become '+' rather than %20, the output suits
                // application/x-www-form-urlencoded bodies such as the one TranslateTask sends.
                sb.append('+');
            } else {
                // only the low byte of the character is encoded
                char b = (char) ((char) (ch << 8) >>> 8);
                sb.append('%');
                // Pads to two hex digits; a newline (0x0A) gives "%0A" rather than "%A".
                if (b < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(b).toUpperCase());
            }
        }

        return sb.toString();
    }
}
