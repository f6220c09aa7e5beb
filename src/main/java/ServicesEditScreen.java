/*
 * Shows four single-option checkboxes bound to the account's location, translator and two hadith
 * flags, and on Save writes them back as 1 or 0, stores the account in the given record store and
 * opens the main menu. The screen current at construction is kept so Back can return to it. Save
 * updates the account's record when it has an id and adds one otherwise, then, if the account has
 * a non-zero unread count, clears that count on every other stored account. The store is closed
 * after each save attempt.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ServicesEditScreen implements CommandListener {
    private Form form;
    private Command saveCommand;
    private Command backCommand;
    private Display display;
    private ChoiceGroup hadithArabicGroup;
    private ChoiceGroup hadithEnglishGroup;
    private ChoiceGroup translatorGroup;
    private ChoiceGroup locationGroup;
    private Account settings;
    private RecordStore recordStore;
    private Displayable previousScreen;

    public ServicesEditScreen(Display display, Account settings,
                       RecordStore recordStore) {

        this.display = display;
        this.settings = settings;
        this.recordStore = recordStore;
        previousScreen = display.getCurrent();
        form = new Form("Services Edit");

        String[] elements1 = { "Online Translator" };
        translatorGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, elements1,
                                   null);
        // Any non-zero flag shows the box ticked; Save writes back only 1 or 0, so a stored 2
        // becomes 1.
        translatorGroup.setSelectedIndex(0, settings.getTranslatorFlag()!=0);

        String[] elements2 = { "Daily Hadith(Arabic)" };
        hadithArabicGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, elements2,
                                  null);
        hadithArabicGroup.setSelectedIndex(0, settings.getArabicHadithFlag()!=0);
        
        String[] elements3 = { "Daily Hadith(English)" };
        hadithEnglishGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, elements3,
                                  null);
        hadithEnglishGroup.setSelectedIndex(0, settings.getEnglishHadithFlag()!=0);
        
        String[] elements4 = { "Show my Location" };
        locationGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, elements4,
                                  null);
        locationGroup.setSelectedIndex(0, settings.getLocationFlag()!=0);


        saveCommand = new Command("Save", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 0);
        form.addCommand(saveCommand);
        form.addCommand(backCommand);

        // Append order, not creation order, sets what the user sees: location first, then
        // translator and the two hadith boxes.
        form.append(locationGroup);
        form.append(translatorGroup);
        form.append(hadithArabicGroup);
        form.append(hadithEnglishGroup);
        

        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(saveCommand)) {
            settings.setTranslatorFlag((translatorGroup.isSelected(0))?1:0);
            settings.setArabicHadithFlag((hadithArabicGroup.isSelected(0))?1:0);
            settings.setEnglishHadithFlag((hadithEnglishGroup.isSelected(0))?1:0);
            settings.setLocationFlag((locationGroup.isSelected(0))?1:0);
            try {
                // A zero id means the account has no record yet, since record store ids start at
                // 1; the id returned by addRecord is kept so later saves update that record.
                if (settings.getAccountId() != 0) {
                    recordStore.setRecord(settings.getAccountId(), settings.serialize(), 0,
                            settings.serialize().length);
                } else {
                    settings.setAccountId(recordStore.addRecord(settings.serialize(), 0,
                            settings.serialize().length));
                }

                // Only this account may keep a non-zero unread count
                if (settings.getUnreadCount() > 0) {
                    // Every stored record is read, this account's own included; the id test leaves
                    // that one unchanged.
                    RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
                    Account s;
                    int id;
                    while (re.hasNextElement()) {
                        id = re.nextRecordId();
                        s = new Account();
                        s.deserialize(recordStore.getRecord(id));
                        if ((id != settings.getAccountId()) && (s.getUnreadCount() > 0)) {
                            s.resetUnreadCount(0);
                            recordStore.setRecord(id, s.serialize(), 0, s.serialize().length);
                        }
                    }
                    re.destroy();
                }
            } catch (Exception ex) {
                // Errors are only printed, so a failed save still closes the store and opens the
                // menu.
                ex.printStackTrace();
            } finally {
                // Closes the store passed in by the caller, whether or not the save succeeded.
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

           // Opened after the store is closed; Save does not return to the previous screen.
           new MainMenu(display);

        } else if (c.equals(backCommand)) {
            // Back writes no flags, and the record store is left open.
            display.setCurrent(previousScreen);
        }
    }




}
