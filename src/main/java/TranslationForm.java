/*
 * Lets the user enter text, pick a source and a target language from six, and run a translation in
 * a background TranslateTask that writes into resultItem while a Search ticker shows. The task
 * reports back through the AlertCallback methods: showAlert displays an alert, and dismiss removes
 * the ticker. Back cancels any running task before returning to the contact list.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class TranslationForm implements CommandListener, ItemStateListener, AlertCallback {

    private Form form;
    private final TextField wordField;
    private final StringItem resultItem;
    private final ChoiceGroup fromChoice;
    private final ChoiceGroup toChoice;
    private Ticker ticker;
    /**
     * Static, so one task slot is shared by every TranslationForm. Starting a translation in any
     * form cancels the last task started from any form.
     */
    private static TranslateTask translateTask;
    private Command translateCommand;
    private Command backCommand;
    private Display display;
    private ContactListScreen parent;

    public TranslationForm(Display display, ContactListScreen parent, String content) {
        this.parent = parent;
        this.display = display;
        form = new Form("Talkie Translation based on Google");
        backCommand = new Command("Back", Command.BACK, 1);
        translateCommand = new Command("Translate", Command.OK, 1);
        // Prefilled with the content passed in, limited to 255 characters.
        wordField = new TextField("Enter Word(s):", content, 255, TextField.ANY);
        form.append(wordField);
        resultItem = new StringItem("", "");
        form.append(resultItem);
        fromChoice = new ChoiceGroup("From", Choice.POPUP);
        fromChoice.append("Arabic", null);
        fromChoice.append("English", null);
        fromChoice.append("French", null);
        fromChoice.append("Spanish", null);
        fromChoice.append("Indonesian", null);
        fromChoice.append("Portuguese", null);
        // Defaults are from English (index 1) to Arabic (index 0).
        fromChoice.setSelectedIndex(1, true);

        toChoice = new ChoiceGroup("To", Choice.POPUP);
        toChoice.append("Arabic", null);
        toChoice.append("English", null);
        toChoice.append("French", null);
        toChoice.append("Spanish", null);
        toChoice.append("Indonesian", null);
        toChoice.append("Portuguese", null);
        toChoice.setSelectedIndex(0, true);

        form.append(fromChoice);
        form.append(toChoice);

        form.addCommand(translateCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        form.setItemStateListener(this);
        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        // Translate is the only OK command added, so Back takes the else branch.
        if (c.getCommandType() == Command.OK) {
            ticker = new Ticker("Search");
            // Both values are positions in the lists as currently shown. When Arabic has been
            // removed from toChoice, position 0 there is English rather than Arabic.
            int firstIndex = fromChoice.getSelectedIndex();
            int secondIndex = toChoice.getSelectedIndex();
            if (translateTask != null) {
                translateTask.cancel();
            }
            translateTask = new TranslateTask(wordField.getString(), ticker,
                    resultItem, firstIndex, secondIndex, this);

            form.setTicker(ticker);
            // Each press starts a new thread; the earlier task is cancelled above.
            Thread t = new Thread(translateTask);
            t.start();
        } else {
            if (translateTask != null) {
                translateTask.cancel();
            }
            display.setCurrent(parent.getContactList());
        }
    }

    // Arabic is only offered as a target when translating from Arabic or English
    public final void itemStateChanged(Item item) {
        // Indices 2 to 5 are French, Spanish, Indonesian and Portuguese. Checking toChoice's first
        // entry keeps repeated events from deleting twice or inserting Arabic a second time. This
        // handler runs for any item change, including edits to the text field.
        if (fromChoice.getSelectedIndex() == 2 || fromChoice.getSelectedIndex() == 3
                || fromChoice.getSelectedIndex() == 4 || fromChoice.getSelectedIndex() == 5) {
            if (toChoice.getString(0).equals("Arabic")) {
                toChoice.delete(0);
            }
        } else {
            if (!toChoice.getString(0).equals("Arabic")) {
                toChoice.insert(0, "Arabic", null);
            }

        }

    }

    public final void showAlert(Alert alert) {
        display.setCurrent(alert);
    }

    public final void dismiss() {
        form.setTicker(null);
    }
}
