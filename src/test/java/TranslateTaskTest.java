import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

import org.junit.BeforeClass;
import org.junit.Test;

public class TranslateTaskTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start(); // for Connector
    }

    /** Runs the task on this thread and returns its result, or the text of its alert. */
    private static String translate(String text, int from, int to) {
        StringItem result = new StringItem("", "");
        final String[] alert = new String[1];
        new TranslateTask(text, new Ticker(""), result, from, to, new AlertCallback() {
            public void showAlert(Alert a) {
                alert[0] = a.getString();
            }

            public void dismiss() {
            }
        }).run();
        return alert[0] != null ? "alert: " + alert[0] : result.getText();
    }

    @Test
    public void languagePairAndThirdTextarea() {
        // the stand-in echoes the text in the first textarea and translates in the third
        assertEquals("Bonjour monde", translate("Hello world", 1, 2)); // en|fr
        assertEquals("bonjour", translate("hola", 3, 1)); // es|fr: no Arabic in the targets
    }
}
