import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    @Test
    public void splashThenMainMenu() {
        assertEquals("SplashCanvas", current().getClass().getName());
        List menu = (List) waitFor("Profiles");
        assertEquals("Register new ID...", menu.getString(0));
    }
}
