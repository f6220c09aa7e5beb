/*
 * Timer task whose run dismisses the splash canvas it was created for.
 */
import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {
    private final SplashCanvas owner;

    public final void run() {
        owner.dismiss();
    }

    SplashTimerTask(SplashCanvas owner) {
        this.owner = owner;
    }
}
