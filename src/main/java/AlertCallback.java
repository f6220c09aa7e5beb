import javax.microedition.lcdui.Alert;

/**
 * Receive alert messages.
 */
public interface AlertCallback {
	/**
	 * Show the alert
	 * @param a The alert
	 */
    public void showAlert(Alert a);

    public void dismiss();
}
