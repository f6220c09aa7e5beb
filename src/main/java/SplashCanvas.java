import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the logo full screen until a key press, a tap or a 3 s timer, then opens the main menu.
 */
public final class SplashCanvas extends Canvas {

    private Display display;

    private Timer timer = new Timer();

    private Image logo = null;

    /**
     * Set by the first dismiss, so a key and the timer together open the menu once.
     */
    private boolean dismissed = false;

    public SplashCanvas(Display display) {

        this.display = display;

        // load the logo image
        try {
            logo = Image.createImage("/imgs/logo.png");

        } catch (IOException e) {
            // A missing logo stops the program instead of drawing an empty splash.
            throw new Error("Failed loading resource.");
        }

        // show the splash screen
        display.setCurrent(this);
        setFullScreenMode(true);
    }

    protected final void keyPressed(int arg0) {
        dismiss();
    }

    protected final void paint(Graphics g) {

        // erase the screen
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        // draw the logo centered
        g.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    protected final void pointerPressed(int arg0, int arg1) {
        dismiss();
    }

    /**
     * Runs each time the canvas becomes visible.
     */
    protected final void showNotify() {

        // schedule the task to run once in 3 seconds
        timer.schedule(new SplashTimerTask(this), 3000);
    }

    /**
     * Only the first call opens the menu; the timer is cancelled so a pending task does not run.
     */
    void dismiss() {
        synchronized (this) {
            if (dismissed) {
                return;
            }
            dismissed = true;
        }

        // cancel the timer
        timer.cancel();

        // show the main menu
        new MainMenu(display, true);
    }
}
