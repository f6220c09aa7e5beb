/*
 * Starts the MIDlet and checks, in order, the splash canvas, the Profiles menu and the update
 * offer. app_ver.txt in the data directory is overwritten with 1.2.0 so that Check for Updates
 * finds a newer version, and the finally block restores the old bytes whatever the outcome.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenMainMenuThenNewerVersion() throws Exception {
        start();
        assertEquals("SplashCanvas", current().getClass().getName());
        // The 7 s limit covers the 3 s splash with room to spare.
        List menu = (List) waitFor("Profiles", 7000); // by the splash's own 3 s timer
        assertEquals("Register new ID...", menu.getString(0));
        Path version = Paths.get("target/stubs-data/app_ver.txt");
        byte[] old = Files.readAllBytes(version);
        try { // the stand-in reads the file on each request
            Files.write(version, "1.2.0".getBytes());
            press("Check for Updates");
            Alert offer = (Alert) waitFor("New version is available!");
            assertEquals("Install New Version", offer.getTitle());
            assertTrue(offer.getString().contains("1.2.0"));
            press("No");
            // Declining the offer returns to the same menu object, not a rebuilt one.
            assertSame(menu, waitFor("Profiles"));
        } finally {
            Files.write(version, old);
        }
    }
}
