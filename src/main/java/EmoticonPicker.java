/*
 * Offers eleven smiley images as buttons and inserts the chosen smiley's text at the caret of a
 * target text field. Constructing the object shows its form at once and remembers the previous
 * screen. Choosing an image or pressing Back returns to that screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class EmoticonPicker implements CommandListener, ItemCommandListener {

    private Display display;
    private Displayable temp;
    private Form form;
    private TextField target;
    private Command backCommand = new Command("Back", Command.BACK, 99);

    public EmoticonPicker(Display display, TextField target) {
        this.display = display;
        temp = display.getCurrent();
        this.target = target;
        form = new Form("");
        form.addCommand(backCommand);
        form.setCommandListener(this);
        try {
            ImageItem[] images = new ImageItem[11];
            for (int i = 1; i <= 11; i++) {
                // Images come from /smiles/1.png through /smiles/11.png. If a load fails, the loop
                // stops and the form keeps the images added before it.
                images[i - 1] = new ImageItem(null, Contact.loadImage("/smiles/" + i + ".png"),
                        ImageItem.LAYOUT_LEFT, null, Item.BUTTON);
                form.append(images[i - 1]);
                images[i - 1].setDefaultCommand(new Command("OK", Command.ITEM, 1));
                // The alt text holds the image number, which the item handler uses to look up the
                // smiley.
                images[i - 1].setAltText(Integer.toString(i));
                images[i - 1].setItemCommandListener(this);
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        this.display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(backCommand)) {
            display.setCurrent(temp);
        }
    }

    public final void commandAction(Command c, Item item) {
        String smiley = "";
        int index = Integer.parseInt(((ImageItem) item).getAltText());
        // Contact.smileyIndices and Contact.smileys are read as parallel arrays: the first index
        // entry equal to the image number selects the text at the same position. With no match, an
        // empty string is inserted.
        for (int i = 0; i < Contact.smileyIndices.length; i++) {
            if (Contact.smileyIndices[i].equals(Integer.toString(index))) {
                smiley = Contact.smileys[i];
                break;
            }
        }
        target.insert(smiley, target.getCaretPosition());
        display.setCurrent(temp);
    }
}
