/*
 * Posts form data to a registration endpoint on its own thread and turns the reply into an alert.
 * Each result read from the reply, success included, is thrown as an IOException. That way the
 * catch block alone closes the wait alert and picks the next screen, while the finally block
 * closes the streams and connection.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class RegistrationTask extends Thread {
    private Display display;

    private Displayable returnScreen;

    private javax.microedition.lcdui.List profileList;

    private MainMenu store;

    private String formData;

    private Alert waitAlert;

    public RegistrationTask(String formData, Display display,
            Displayable returnScreen, javax.microedition.lcdui.List profileList,
            MainMenu store, Alert waitAlert) {
        this.formData = formData;
        this.display = display;
        this.returnScreen = returnScreen;
        this.profileList = profileList;
        this.store = store;
        this.waitAlert = waitAlert;
    }

    public final void run() {
        Alert alert = null;
        // message doubles as the success marker: the catch block compares the exception text with
        // it to tell success from failure.
        String code = "Request Feedback";
        String message = "Registration is successfully completed!";
        InputStream is = null;
        OutputStream os = null;
        HttpConnection c = null;
        // Set only when a reply contains "Success."; it sends the error alert back to returnScreen
        // instead of the screen behind the wait alert.
        boolean error = false;
        String registrationResponse = new String();
        try {
            String url = "https://www.service.example/index.php?option=com_registration&task=register";

            {
                c = (HttpConnection) Connector.open(url);
                // Set the request method and headers
                c.setRequestMethod(HttpConnection.POST);

                c.setRequestProperty("User-Agent",
                        "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                c.setRequestProperty("Content-Language", "en-US");
                c.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                c.setRequestProperty("Content-Length", Integer.toString(formData.getBytes().length));
                os = c.openOutputStream();
                os.write(formData.getBytes());
                os.flush();

                // Only a 200 reply is read; any other code becomes an error alert that carries the
                // code.
                int rc = c.getResponseCode();
                if (rc != HttpConnection.HTTP_OK)
                    throw new IOException("HTTP response code: " + rc);
                is = c.openInputStream();

                c.getType();

                // Read the response one character at a time
                int ch;
                while ((ch = is.read()) != -1) {
                    registrationResponse += (char) ch;
                }
                System.out.println(registrationResponse);
            }
            // Success is signalled by throwing with the success message, so it takes the same path
            // as every other result.
            if (registrationResponse.indexOf("Registration Complete") != -1) {
                throw new IOException(message);
            }
            int index = registrationResponse.indexOf("</script>");
            if (index != -1) {
                // The 8 skips the length of "<script>", so the script text starts just after that
                // tag.
                String script = registrationResponse.substring(
                        registrationResponse.indexOf("<script>") + 8, index);
                // Example: a script of alert('Bad email'); has quotes at 6 and 16, so the message
                // is substring(7, 16), which is "Bad email".
                int errorMessageEndIndex = script.lastIndexOf('\'');
                // Needs two distinct quotes; with one or none the script is ignored and the
                // fallback error below is thrown.
                if (errorMessageEndIndex > script.indexOf('\'')) {
                    int errorMessageStartIndex = script.indexOf("'") + 1;
                    String errorMessage = script.substring(errorMessageStartIndex,
                            errorMessageEndIndex);
                    if (registrationResponse.indexOf("Success.") != -1) {
                        error = true;
                        // Drops everything up to and including the first period: "Success. Check
                        // mail" becomes " Check mail".
                        errorMessage = errorMessage.substring(errorMessage.indexOf(".") + 1,
                                errorMessage.length());
                    }
                    throw new IOException(errorMessage);

                }

            }
            // Neither marker: the outcome is unknown, and the wait alert must still close.
            throw new IOException("No registration result in the server's reply");

        } catch (IOException e) {
            Displayable prevScreen = display.getCurrent();
            // A 1 ms timeout lets the wait alert close; the 100 ms sleep gives the display time to
            // leave it before the current screen is read again.
            waitAlert.setTimeout(1);
            try {
                sleep(100);
                prevScreen = display.getCurrent();

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (message.equals(e.getMessage())) {
                code = "Registration Success";
                alert = new Alert(code, e.getMessage(), null, AlertType.INFO);
                // If already registered, the alert stays until dismissed and nothing is saved. On
                // a first registration it closes after 2 s, the flag is saved and profile list
                // entry 0 is replaced.
                if (store.isRegistered()) {
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert, returnScreen);
                    return;
                } else {
                    alert.setTimeout(2000);
                    display.setCurrent(alert, returnScreen);
                    store.setRegistered(true);
                    store.save();
                    profileList.delete(0);
                    profileList.insert(0, "Add new profile...",
                            Contact.webOfflineIcon);
                    return;
                }
            }
            // Failures go back to the screen read after the wait alert closed, then show an error
            // alert that stays until dismissed.
            display.setCurrent(prevScreen);
            alert = new Alert(code, e.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            if (error) {
                display.setCurrent(alert, returnScreen);
                return;
            } else {
                display.setCurrent(alert);
                return;
            }
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
                if (c != null)
                    c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
