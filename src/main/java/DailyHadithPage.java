/*
 * Shows a daily hadith in a form with a Close command. The constructor creates a DailyHadithLoader
 * for the given language. render builds the page from the loader's title, date, colored items,
 * commentary and footers. Because render is synchronized on this page, it cannot run before the
 * constructor has stored the loader. show remembers the current screen so that Close can return to
 * it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

public final class DailyHadithPage implements CommandListener {

    private Form form;
    private Command closeCommand;
    private Display display;
    private Displayable temp;
    private DailyHadithLoader hadithLoader;
    private int isArabic;
    private int footerColor = 0x008000;
    private int dateColor = 0x0000cd;
    private int seccondFooterColor = 0x8c8c8c;
    private int RefColor = 0x804000;
    private Font f = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    public DailyHadithPage(String lang, Display display) {

        // Only the exact code "arb" selects Arabic; any other string gives 0. This int is then
        // passed as the last argument to addText.
        if (lang.equals("arb")) {
            isArabic = 1;
        } else {
            isArabic = 0;
        }
        this.display = display;
        this.form = new Form("Daily Hadith");
        closeCommand = new Command("Close", Command.OK, 0);
        form.addCommand(closeCommand);
        form.setCommandListener(this);
        synchronized (this) { // the loader's thread renders only once hadithLoader is set
            hadithLoader = new DailyHadithLoader(lang, this);
        }

    }

    public final synchronized void render() {
        MessageView textLayout = new MessageView(display);
        textLayout.setMaxWidth(form.getWidth());
        textLayout.addText(hadithLoader.getTitle() + "\n\n", isArabic);
        textLayout.addText(hadithLoader.getDate() + "\n\n", dateColor, isArabic);
        Vector hadithBody = hadithLoader.getItems();
        for (int i = 0; i < hadithBody.size(); i++) {
            ColoredSegment item = (ColoredSegment) hadithBody.elementAt(i);
            // a color of 0 means the layout's default color
            textLayout.addText(item.getText(), item.getColor() == 0 ? textLayout.getColor() : item.getColor(), isArabic);
        }
        if (isArabic == 0) {
            textLayout.addText("\n", isArabic);
            textLayout.addText(hadithLoader.getCommentary(), RefColor, isArabic);
        }
        textLayout.addText("\n\n", isArabic);
        textLayout.addText(hadithLoader.getFooter(), footerColor, isArabic);
        textLayout.addText("\n", isArabic);
        // The second footer always uses the small plain system font in f, whatever the language.
        textLayout.addText(hadithLoader.getSecondFooter(), seccondFooterColor, false, f, 0);
        textLayout.addText("\n\n", isArabic);
        textLayout.lock();
        // Clearing the form first means a second render replaces the earlier view instead of
        // stacking another one.
        this.form.deleteAll();
        this.form.insert(0, textLayout);
        this.form.setTitle(hadithLoader.getHeading());
    }

    public final void show(Display display) {
        // Saved before switching, so Close returns to whatever was showing when show was called.
        temp = display.getCurrent();
        this.display = display;
        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(closeCommand)) {
            display.setCurrent(temp);
        }
    }
}
