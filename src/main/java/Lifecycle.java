/**
 * Lifecycle interface
 */
public interface Lifecycle {
    /**
     * Start
     */
    void start();
    /**
     * Stop
     */
    void stop();
}
