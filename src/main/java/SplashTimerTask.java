import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {
    private final SplashCanvas owner;

    public final void run() {
        // Fires once, 3 s after the splash is shown.
        SplashCanvas.dismiss(owner);
    }

    private SplashTimerTask(SplashCanvas owner, byte marker) {
        this.owner = owner;
    }

    SplashTimerTask(SplashCanvas owner) {
        this(owner, (byte) 0);
    }
}
