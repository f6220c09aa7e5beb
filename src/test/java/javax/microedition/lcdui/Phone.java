package javax.microedition.lcdui;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator from its JAD, once per JVM, and acts on the
 * screen on display as a user would. In this package for Displayable's package-private command
 * accessors.
 */
public final class Phone {

    private static MIDlet midlet;

    private Phone() {
    }

    public static synchronized void start() {
        if (midlet == null) {
            Headless.main(new String[] { "--rms", "memory",
                    "target/webuzztalk.jad" });
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                sleep(100);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 100 && current() == null; i++) {
                sleep(100);
            }
            // MicroEmulator's MIDletTimer can lose a task scheduled just as its thread goes to
            // wait, and the splash then stays until a key: pressed, as a user would, after 10 s.
            Thread key = new Thread(() -> {
                sleep(10000);
                Displayable d = current();
                if (d != null && d.getClass().getName().equals("SplashCanvas")) {
                    ((Canvas) d).keyPressed(Canvas.KEY_NUM5);
                }
            });
            key.setDaemon(true);
            key.start();
        }
    }

    /** The running MIDlet; its classes come from the JAD's jar, through their own class loader. */
    public static MIDlet midlet() {
        return midlet;
    }

    public static Display display() {
        return Display.getDisplay(midlet);
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to timeout ms for a screen whose title starts with the given text. */
    public static Displayable waitFor(String title, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            String t = d == null ? null : d instanceof Alert ? ((Alert) d).getString() : d.getTitle();
            if (t != null && t.startsWith(title)) {
                return d;
            }
            sleep(50);
        }
        Displayable d = current();
        throw new AssertionError("no screen '" + title + "', on display: "
                + (d == null ? null : d.getClass().getName() + " '" + d.getTitle() + "'"
                + (d instanceof Alert ? " '" + ((Alert) d).getString() + "'" : "")));
    }

    public static Displayable waitFor(String title) {
        return waitFor(title, 15000);
    }

    /** Presses the command with this label on the screen on display. */
    public static void press(String label) {
        press(current(), label);
    }

    public static void press(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                d.getCommandListener().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on '" + d.getTitle() + "'");
    }

    /** Selects an entry of the IMPLICIT list on display. */
    public static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
    }

    /** Index of the first list entry that starts with the text, or -1. */
    public static int indexOf(List list, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the default command of an item, as the select key does. */
    public static void activate(Item item) {
        item.getItemCommandListener().commandAction(item.defaultCommand, item);
    }

    /** The item of the form on display whose label, or first choice, starts with the text. */
    public static Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            String l = item.getLabel();
            if ((l != null && l.startsWith(label)) || (item instanceof ChoiceGroup
                    && ((ChoiceGroup) item).size() > 0 && ((ChoiceGroup) item).getString(0).startsWith(label))) {
                return item;
            }
        }
        throw new AssertionError("no item '" + label + "' on '" + form.getTitle() + "'");
    }

    /** Types the text into the text field with this label. */
    public static void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    /** Ticks or clears a one-entry check box, such as a service on the profile form. */
    public static void check(String label, boolean on) {
        ((ChoiceGroup) item(label)).setSelectedIndex(0, on);
    }

    /**
     * From the main menu: makes a profile (name, ID, password, then pairs of label and text for
     * more fields, and "+Label" to tick a service), saves it and connects with it.
     */
    public static void connect(String name, String id, String password, String[] more) {
        List menu = (List) waitFor("Profiles");
        menu.setSelectedIndex(0, true);
        press("Edit Profile");
        waitFor("Profile Edit");
        type("Profile name", name);
        type("ID", id);
        type("Password", password);
        for (int i = 0; more != null && i < more.length; i++) {
            if (more[i].startsWith("+")) {
                check(more[i].substring(1), true);
            } else {
                type(more[i], more[++i]);
            }
        }
        press("Save");
        menu = (List) waitFor("Profiles");
        select(indexOf(menu, name));
    }

    /** A private field of an object of the program, read as the tests need. */
    public static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static String[] commandLabels(Displayable d) {
        Vector commands = d.getCommands();
        String[] labels = new String[commands.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((Command) commands.elementAt(i)).getLabel();
        }
        return labels;
    }
}
