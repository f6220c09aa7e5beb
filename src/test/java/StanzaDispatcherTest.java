import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;


import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class StanzaDispatcherTest {

    @BeforeClass
    public static void startPhone() {
        start();
        waitFor("Profiles");
    }

    /** Logs in as bob with the password (gateways off, so nothing of his changes). */
    private static String login(String password) throws Exception {
        Account a = new Account();
        a.setUser("bob@im-domain.example");
        a.setResource(password);
        ConnectionLogScreen log = ConnectionLogScreen.getInstance();
        log.init(display(), a);
        return ((StringItem) ((Form) field(log, "logForm")).get(0)).getText();
    }

    @Test
    public void loginStepsSucceedOrFail() throws Exception {
        assertEquals("Failed to connect: ChatLink authorization error", login("wrong"));
        waitFor("Failed to connect to ChatLink server!");
        assertEquals("Successfully connected with bob@im-domain.example", login("bob123"));
        assertTrue(ConnectionLogScreen.getInstance().getConnection().getStatus()
                .startsWith("bob@im-domain.example/WeBuzzTalk"));
        waitFor("Contact list of bob");
    }
}
