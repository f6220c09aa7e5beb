/*
 * Connects with Online Translator ticked, opens the Talkie Translation form and translates "hello"
 * from From index 1 to To index 3, English to Spanish, expecting "hola".
 */
import static javax.microedition.lcdui.Phone.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class TranslateTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** A word of the dictionary, English to Spanish: the result item gets its translation. */
    @Test
    public void translatesAWord() throws Exception {
        Steps.connectWith("Online Translator");
        press("Translate");
        Form form = (Form) waitFor("Talkie Translation");
        type("Enter Word", "hello");
        ((ChoiceGroup) item("From")).setSelectedIndex(1, true);
        ((ChoiceGroup) item("To")).setSelectedIndex(3, true);
        press("Translate");
        // The result item is form item 1; it is filled in after the button press, so it is polled
        // for up to 15 s.
        StringItem result = (StringItem) form.get(1);
        Steps.until("hola", () -> "hola".equals(result.getText()));
    }
}
