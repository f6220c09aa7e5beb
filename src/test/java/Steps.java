import static javax.microedition.lcdui.Phone.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/** Steps the job tests share. */
final class Steps {

    static final String ALICE = "alice@im-domain.example";

    /** From the main menu: a profile for alice with these services ticked, connected. */
    static List connectWith(String... services) {
        List menu = (List) waitFor("Profiles");
        menu.setSelectedIndex(0, true);
        press("Edit Profile");
        waitFor("Profile Edit");
        type("Profile name", "svc");
        type("ID", ALICE);
        type("Password", "alice123");
        press("Save");
        menu = (List) waitFor("Profiles");
        menu.setSelectedIndex(indexOf(menu, "svc"), true);
        press("Services");
        waitFor("Services Edit");
        for (String s : services) {
            check(s, true);
        }
        press("Save");
        select(indexOf((List) waitFor("Profiles"), "svc"));
        return (List) waitFor("Contact list of"); // titled so once its commands are in place
    }

    /** The "Connection Log" form of the session. */
    static Form logForm() throws Exception {
        Class<?> c = midlet().getClass().getClassLoader().loadClass("ConnectionLogScreen");
        return (Form) field(c.getMethod("getInstance").invoke(null), "logForm");
    }

    /** The lines of the connection log, newest first. */
    static String log() throws Exception {
        Form form = logForm();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            sb.append(((StringItem) form.get(i)).getText()).append('\n');
        }
        return sb.toString();
    }

    /** A data file of the stand-ins, or "" while it does not exist. */
    static String data(String name) throws Exception {
        Path p = Paths.get("target/stubs-data", name);
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
    }

    /** Waits up to 15 s for the condition. */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }
}
