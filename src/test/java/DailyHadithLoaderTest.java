/*
 * Shows the daily hadith page in English and for "arb", reads the text pieces the page form holds,
 * and checks headings, the quoted saying and the footer lines. Two further tests rewrite records
 * in the "SesameData" store to check that a kept page is shown without a new fetch within a day,
 * and still shown when a fetch fails.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class DailyHadithLoaderTest {

    @BeforeClass
    public static void startPhone() {
        start();
        waitFor("Profiles");
    }

    /** The page's text pieces, "text" or "text#rrggbb" for a coloured one. */
    private static Vector show(String lang, String heading) throws Exception {
        new DailyHadithPage(lang, display()).show(display());
        Form form = (Form) waitFor(heading);
        // The form's first item keeps its text pieces in a private "lines" field, and each piece
        // holds its own text and color.
        Vector lines = (Vector) field(form.get(0), "lines");
        Vector texts = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            int color = ((Integer) field(lines.elementAt(i), "color")).intValue();
            String text = (String) field(lines.elementAt(i), "text");
            // Only green, 0x006600, is marked, because the quoted saying is the one coloured piece
            // the tests look for.
            texts.addElement(color == 0x006600 ? text + "#006600" : text);
        }
        return texts;
    }

    @Test
    public void englishPage() throws Exception {
        Vector t = show("eng", "Hadith of the Day");
        // Either of two headings is accepted, so the test does not depend on which entry the page
        // shows.
        assertTrue(t.elementAt(0).equals("Intentions\n\n") || t.elementAt(0).equals("Brotherhood\n\n"));
        assertEquals("The Prophet (peace be upon him) said: ", t.elementAt(2));
        // Piece 3 is the saying itself: one double-quoted run, shown in green.
        assertTrue(((String) t.elementAt(3)).matches("\"[^\"]+\"#006600"));
        assertEquals(" (Bukhari and Muslim)", t.elementAt(4));
        assertTrue(t.contains("Daily Hadith service"));
        assertTrue(t.contains("Reply STOP to unsubscribe"));
    }

    @Test
    public void arabicPageFromNumericEntities() throws Exception {
        // The escaped heading is the title the "arb" page is expected to have.
        Vector t = show("arb", "\u062d\u062f\u064a\u062b \u0627\u0644\u064a\u0648\u0645");
        assertTrue(t.elementAt(0).equals("\u0627\u0644\u0646\u064a\u0629\n\n")
                || t.elementAt(0).equals("\u0627\u0644\u0623\u062e\u0648\u0629\n\n"));
        assertEquals("\u0642\u0627\u0644 \u0631\u0633\u0648\u0644 \u0627\u0644\u0644\u0647 \u0635\u0644\u0649 "
                + "\u0627\u0644\u0644\u0647 \u0639\u0644\u064a\u0647 \u0648\u0633\u0644\u0645: ", t.elementAt(2));
        // Here only the green mark is checked, not the quote marks.
        assertTrue(((String) t.elementAt(3)).endsWith("#006600"));
        assertTrue(t.contains("\u062e\u062f\u0645\u0629 \u0627\u0644\u062d\u062f\u064a\u062b \u0627\u0644\u064a\u0648\u0645\u064a"));
    }

    /** Shown again within a day: the kept page at once, with no fetch, each time. */
    @Test
    public void keptPageWithinADay() throws Exception {
        // The page is shown once first, so the store exists and record 4 holds a fetched English
        // page.
        show("eng", "Hadith of the Day");
        RecordStore rs = RecordStore.openRecordStore("SesameData", false);
        byte[] fetched = rs.getRecord(4);
        // The 13 bytes are the whole of "<H1>Kept</H1>"; a page built from this record takes its
        // title from the H1.
        rs.setRecord(4, "<H1>Kept</H1>".getBytes(), 0, 13);
        rs.closeRecordStore();
        // Twenty new pages in a row must each show the kept title, so none of them refetches and
        // overwrites record 4.
        for (int i = 0; i < 20; i++) {
            Form form = (Form) field(new DailyHadithPage("eng", display()), "form");
            Steps.until("the kept page", () -> "Kept".equals(form.getTitle()));
        }
        rs = RecordStore.openRecordStore("SesameData", false);
        // The fetched page is written back so later tests see real content again.
        rs.setRecord(4, fetched, 0, fetched.length);
        rs.closeRecordStore();
    }

    /** The daily fetch fails (no network): the page kept in the record store is still shown. */
    @Test
    public void keptPageWhenTheFetchFails() throws Exception {
        show("eng", "Hadith of the Day");
        RecordStore rs = RecordStore.openRecordStore("SesameData", false);
        // The single byte '0' makes the last fetch time far older than a day, so the next page
        // tries a fetch.
        rs.setRecord(2, new byte[] { '0' }, 0, 1); // English last fetched long ago
        rs.closeRecordStore();
        System.setProperty("http.proxyHost", "127.0.0.1"); // a closed port: the fetch fails
        System.setProperty("http.proxyPort", "1");
        try {
            Form form = (Form) field(new DailyHadithPage("eng", display()), "form");
            Steps.until("the kept page", () -> form.getTitle().startsWith("Hadith of the Day"));
        } finally {
            // The proxy settings are cleared in finally so fetches in later tests reach the
            // network again.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
