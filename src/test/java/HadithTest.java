import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class HadithTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Both hadith pages: each form takes the day's entry heading as title and holds a MessageView. */
    @Test
    public void arabicAndEnglishPages() throws Exception {
        Steps.connectWith("Daily Hadith(Arabic)", "Daily Hadith(English)");
        for (String lang : new String[] { "arb", "eng" }) {
            press(lang.equals("arb") ? "Hadith(Arabic)" : "Hadith(English)");
            String[] entries = Steps.data("hadith-" + lang + ".txt").replaceAll("(?m)^#.*\n", "").trim().split("\n");
            String heading = entries[LocalDate.now().getDayOfYear() % entries.length].split("\t")[0];
            Form page = (Form) waitFor(heading);
            assertEquals("MessageView", page.get(0).getClass().getName());
            press("Close");
            waitFor("Contact list of");
        }
    }

    /** The second footer's small font: a word as wide as the page in it stays one word. */
    @Test
    public void textInItsOwnFontWrapsByThatFont() throws Exception {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        MessageView v = new MessageView(display());
        v.setMaxWidth(small.stringWidth("unsubscribe"));
        v.addText("unsubscribe", 0, false, small, 0);
        assertEquals(1, ((Vector) field(((Vector) field(v, "lines")).elementAt(0), "words")).size());
    }
}
