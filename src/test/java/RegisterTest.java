/*
 * Registers a new ID through the form reached from Profiles entry 0, first with password and
 * verify fields that differ and then with matching ones. The clock makes the ID unique, so a rerun
 * never hits a name that is already taken. The test ends by checking the profile list and by
 * logging in as the new user with a password that contains "&".
 */
import static javax.microedition.lcdui.Phone.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RegisterTest {

    @Test
    public void mistakeThenNewIdRegisteredAndListed() throws Exception {
        start();
        List menu = (List) waitFor("Profiles");
        select(0);
        // Waits up to 5 s, 100 times 50 ms, for the form; if it never comes, the cast below fails
        // with ClassCastException.
        for (int i = 0; i < 100 && !(current() instanceof Form); i++) {
            sleep(50);
        }
        Form form = (Form) current();
        String user = "u" + System.currentTimeMillis();
        // The values go in field order: nick, ID, password, verify, e-mail.
        String[] values = { "Newbie", user + "@x.example", "se&cret1", "se&cret2", "new@mail.example" };
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        press(form, "Send");
        waitFor("Password and Verify Password are not matched!");
        ((TextField) form.get(3)).setString("se&cret1"); // "&" must reach the server encoded
        press(form, "Send");
        waitFor("Registration is successfully completed!");
        Steps.until("Newbie listed under Add new profile...", () -> {
            try { // the menu is emptied and refilled while the profile is saved
                return menu.getString(0).equals("Add new profile...") && indexOf(menu, "Newbie") > 0;
            } catch (IndexOutOfBoundsException rebuilding) {
                return false;
            }
        });
        // Logging in with the "&" password is the check itself; the peer is closed straight away.
        new XmppPeer("im-server.example", 5222, "im-domain.example", user, "se&cret1").close();
    }
}
