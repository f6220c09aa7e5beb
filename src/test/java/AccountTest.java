/*
 * Checks that Account survives a serialize and deserialize round trip field by field, that a
 * cut-off record is refused and a nameless account writes nothing, and that Save on
 * ServicesEditScreen adds a record that still holds the unread count. The first two tests build
 * Accounts directly; the last one needs the app's Profiles screen up first.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Phone;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccountTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start(); // Account's defaults read Contact, whose icons need lcdui
    }

    @Test
    public void recordKeepsEveryField() {
        // Each string and int setter gets its own value, so a field that is dropped or swapped on
        // the round trip shows up in the joined string or in the array below.
        Account a = new Account();
        a.setName("n"); a.setJid("u@d"); a.setPassword("pw"); a.setStatus("st");
        a.setMsnPassword("nick"); a.setFacebookPassword("av"); a.setYahooUsername("g"); a.setIcqPassword("lm");
        a.setGmailUsername("se"); a.setGmailPassword("su"); a.setAimUsername("j"); a.setAimPassword("fn");
        a.setMsnUsername("ph"); a.setYahooPassword("em"); a.setFacebookUsername("si"); a.setIcqUsername("bi");
        a.setPort(1); a.setPresenceCode(2); a.setAutoConnect(3); a.setGmailFlag(4); a.setVolume(5);
        a.setYahooFlag(6); a.setMsnFlag(7); a.setAimFlag(8); a.setIcqFlag(9); a.setFacebookFlag(10);
        a.setLocationFlag(11); a.setTranslatorFlag(12); a.setArabicHadithFlag(13); a.setEnglishHadithFlag(14);
        Account b = new Account();
        assertTrue(b.deserialize(a.serialize()));
        // The host is never set, so the last word checks that the default host comes through the
        // round trip unchanged.
        assertEquals("n u@d pw st nick av g lm se su j fn ph em si bi talkie.example",
                b.getName() + " " + b.getJid() + " " + b.getPassword() + " " + b.getStatus() + " "
                + b.getMsnPassword() + " " + b.getFacebookPassword() + " " + b.getYahooUsername() + " "
                + b.getIcqPassword() + " " + b.getGmailUsername() + " " + b.getGmailPassword() + " "
                + b.getAimUsername() + " " + b.getAimPassword() + " " + b.getMsnUsername() + " "
                + b.getYahooPassword() + " " + b.getFacebookUsername() + " " + b.getIcqUsername() + " " + b.getHost());
        // The getters run in the same order as the setters above, so the expected array is simply
        // 1 to 14.
        int[] ints = { b.getPort(), b.getPresenceCode(), b.getAutoConnect(), b.getGmailFlag(), b.getVolume(),
                b.getYahooFlag(), b.getMsnFlag(), b.getAimFlag(), b.getIcqFlag(), b.getFacebookFlag(),
                b.getLocationFlag(), b.getTranslatorFlag(), b.getArabicHadithFlag(), b.getEnglishHadithFlag() };
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, ints);
    }

    @Test
    public void shortOrUnwritableRecord() {
        Account a = new Account();
        a.setName("n");
        byte[] data = a.serialize();
        Account b = new Account();
        // A record cut to 40 bytes makes deserialize return false, yet the name, read before the
        // cut, is already set on b.
        assertFalse(b.deserialize(Arrays.copyOf(data, 40)));
        assertEquals("n", b.getName());
        a.setName(null);
        // With a null name, serialize returns an empty array instead of a record.
        assertEquals(0, a.serialize().length);
    }

    /** Services saved for a profile with no record yet: it gets one, and keeps its unread count. */
    @Test
    public void servicesSaveANewRecord() throws Exception {
        Phone.waitFor("Profiles");
        Account a = new Account();
        a.setName("n");
        // The unread count is set through the private field to 2, a non-zero value, so the check
        // at the end shows that Save kept it rather than resetting it.
        java.lang.reflect.Field f = Account.class.getDeclaredField("unreadCount");
        f.setAccessible(true);
        f.setInt(a, 2);
        ServicesEditScreen s = new ServicesEditScreen(Phone.display(), a, RecordStore.openRecordStore("svc", true));
        Phone.press((Displayable) Phone.field(s, "form"), "Save");
        Account b = new Account();
        // getAccountId is read after Save, so it holds the id of the record that Save added to
        // "svc".
        assertTrue(b.deserialize(RecordStore.openRecordStore("svc", false).getRecord(a.getAccountId())));
        assertEquals(2, b.getUnreadCount());
    }
}
