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
        Account a = new Account();
        a.setName("n"); a.setUser("u@d"); a.setResource("pw"); a.setStatus("st");
        a.setNickname("nick"); a.setAvatar("av"); a.setGroup("g"); a.setLastMessage("lm");
        a.setSender("se"); a.setSubject("su"); a.setJid("j"); a.setFullName("fn");
        a.setPhoto("ph"); a.setEmail("em"); a.setSignature("si"); a.setBio("bi");
        a.setPort(1); a.setPresenceCode(2); a.setAutoConnect(3); a.setMode(4); a.setBufferSize(5);
        a.setPriority(6); a.setRosterVersion(7); a.setSequence(8); a.setTries(9); a.setTtl(10);
        a.setTimeout(11); a.setReconnectDelay(12); a.setPingInterval(13); a.setMaxBytes(14);
        Account b = new Account();
        assertTrue(b.deserialize(a.serialize()));
        assertEquals("n u@d pw st nick av g lm se su j fn ph em si bi talkie.example",
                b.getName() + " " + b.getJid() + " " + b.getResource() + " " + b.getStatus() + " "
                + b.getNickname() + " " + b.getAvatar() + " " + b.getGroup() + " " + b.getLastMessage() + " "
                + b.getSender() + " " + b.getSubject() + " " + b.getUser() + " " + b.getFullName() + " "
                + b.getPhoto() + " " + b.getEmail() + " " + b.getSignature() + " " + b.getBio() + " " + b.getHost());
        int[] ints = { b.getPort(), b.getPresenceCode(), b.getAutoConnect(), b.getMode(), b.getBufferSize(),
                b.getPriority(), b.getRosterVersion(), b.getSequence(), b.getTries(), b.getTtl(),
                b.getTimeout(), b.getReconnectDelay(), b.getPingInterval(), b.getMaxBytes() };
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, ints);
    }

    @Test
    public void shortOrUnwritableRecord() {
        Account a = new Account();
        a.setName("n");
        byte[] data = a.serialize();
        Account b = new Account();
        assertFalse(b.deserialize(Arrays.copyOf(data, 40)));
        assertEquals("n", b.getName());
        a.setName(null);
        assertEquals(0, a.serialize().length);
    }

    /** Services saved for a profile with no record yet: it gets one, and keeps its unread count. */
    @Test
    public void servicesSaveANewRecord() throws Exception {
        Phone.waitFor("Profiles");
        Account a = new Account();
        a.setName("n");
        java.lang.reflect.Field f = Account.class.getDeclaredField("unreadCount");
        f.setAccessible(true);
        f.setInt(a, 2);
        ServicesEditScreen s = new ServicesEditScreen(Phone.display(), a, RecordStore.openRecordStore("svc", true));
        Phone.press((Displayable) Phone.field(s, "form"), "Save");
        Account b = new Account();
        assertTrue(b.deserialize(RecordStore.openRecordStore("svc", false).getRecord(a.getAccountId())));
        assertEquals(2, b.getUnreadCount());
    }
}
