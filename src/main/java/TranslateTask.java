/*
 * Sends one piece of text to the Google translate web page over HTTP POST on whatever thread runs
 * this Runnable, then places the extracted translation in a StringItem. Status text is shown on a
 * Ticker at each stage, and failures are reported through the AlertCallback. cancel() clears a
 * volatile flag that run checks at several points, so a cancelled task stops quietly without
 * touching the result item. The finally block always closes the stream and connection and calls
 * callback.dismiss, including after an early return for a cancellation.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public final class TranslateTask implements Runnable {

    private final Ticker ticker;
    private final String text;
    /**
     * Set at the start of run and cleared by cancel; run checks it after sending the request, after
     * reading the reply and when an IOException arrives, so a cancelled task ends without an alert.
     */
    private volatile boolean running;
    private final StringItem resultItem;
    private final int targetLang;
    private final int sourceLang;
    /**
     * Receives an error Alert when the request fails, and dismiss once run has finished in any
     * way.
     */
    private AlertCallback callback;

    public TranslateTask(String text, Ticker ticker, StringItem resultItem,
            int sourceLang, int targetLang, AlertCallback callback) {
        this.text = text;
        this.ticker = ticker;
        this.resultItem = resultItem;
        this.targetLang = targetLang;
        this.sourceLang = sourceLang;
        this.callback = callback;
    }

    public void run() {
        HttpConnection conn = null;

        // The flag is set on the running thread; a cancel that comes before this line is
        // overwritten, and the task goes on.
        running = true;
        ticker.setString("Connect to Google");
        InputStream in = null;
        try {
            // The third argument asks the connection to raise timeout exceptions, which then reach
            // the IOException handler.
            conn = (HttpConnection) Connector.open("http://translate.google.com/translate_t", Connector.READ_WRITE, true);
            ticker.setString("Send Data");
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // After urlEncode the body is pure ASCII, so the default encoding used by getBytes
            // below cannot alter it.
            String s = "text=" + ContactListScreen.urlEncode(text);
            String langpair = "en|ar";

            // With source 0 (ar) or 1 (en), target 0 to 5 picks ar, en, fr, es, id, pt. With
            // source 2 to 5 (fr, es, id, pt), target 0 to 4 picks en, fr, es, id, pt. Any other
            // pair keeps the default "en|ar".
            if (sourceLang == 0 && targetLang == 0) {
                langpair = "ar|ar";
            } else if (sourceLang == 0 && targetLang == 1) {
                langpair = "ar|en";
            } else if (sourceLang == 0 && targetLang == 2) {
                langpair = "ar|fr";
            } else if (sourceLang == 0 && targetLang == 3) {
                langpair = "ar|es";
            } else if (sourceLang == 0 && targetLang == 4) {
                langpair = "ar|id";
            } else if (sourceLang == 0 && targetLang == 5) {
                langpair = "ar|pt";
            } else if (sourceLang == 1 && targetLang == 0) {
                langpair = "en|ar";
            } else if (sourceLang == 1 && targetLang == 1) {
                langpair = "en|en";
            } else if (sourceLang == 1 && targetLang == 2) {
                langpair = "en|fr";
            } else if (sourceLang == 1 && targetLang == 3) {
                langpair = "en|es";
            } else if (sourceLang == 1 && targetLang == 4) {
                langpair = "en|id";
            } else if (sourceLang == 1 && targetLang == 5) {
                langpair = "en|pt";
            } else if (sourceLang == 2 && targetLang == 0) {
                langpair = "fr|en";
            } else if (sourceLang == 2 && targetLang == 1) {
                langpair = "fr|fr";
            } else if (sourceLang == 2 && targetLang == 2) {
                langpair = "fr|es";
            } else if (sourceLang == 2 && targetLang == 3) {
                langpair = "fr|id";
            } else if (sourceLang == 2 && targetLang == 4) {
                langpair = "fr|pt";
            } else if (sourceLang == 3 && targetLang == 0) {
                langpair = "es|en";
            } else if (sourceLang == 3 && targetLang == 1) {
                langpair = "es|fr";
            } else if (sourceLang == 3 && targetLang == 2) {
                langpair = "es|es";
            } else if (sourceLang == 3 && targetLang == 3) {
                langpair = "es|id";
            } else if (sourceLang == 3 && targetLang == 4) {
                langpair = "es|pt";
            } else if (sourceLang == 4 && targetLang == 0) {
                langpair = "id|en";
            } else if (sourceLang == 4 && targetLang == 1) {
                langpair = "id|fr";
            } else if (sourceLang == 4 && targetLang == 2) {
                langpair = "id|es";
            } else if (sourceLang == 4 && targetLang == 3) {
                langpair = "id|id";
            } else if (sourceLang == 4 && targetLang == 4) {
                langpair = "id|pt";
            } else if (sourceLang == 5 && targetLang == 0) {
                langpair = "pt|en";
            } else if (sourceLang == 5 && targetLang == 1) {
                langpair = "pt|fr";
            } else if (sourceLang == 5 && targetLang == 2) {
                langpair = "pt|es";
            } else if (sourceLang == 5 && targetLang == 3) {
                langpair = "pt|id";
            } else if (sourceLang == 5 && targetLang == 4) {
                langpair = "pt|pt";
            }
            langpair = "langpair=" + langpair;
            // For example, sourceLang 1, targetLang 3 and the text "hi you" give
            // "langpair=en|es&text=hi+you&hl=en&ie=UTF8".
            s = langpair + '&' + s + "&hl=en&ie=UTF8";


            OutputStream out = conn.openOutputStream();
            out.write(s.getBytes());
            out.close();

            if (!running) {
                return;
            }

            in = conn.openInputStream();
            ticker.setString("Read Data");
            String result = extractResult(conn, in);
            // A task cancelled while reading leaves the result item to the task that replaced it.
            if (!running) {
                return;
            }
            resultItem.setLabel("Translate");
            resultItem.setText(result);
        } catch (IOException e) {
            if (!this.running) {
                return;
            }
            Alert alert = new Alert("Error", e.getMessage(), null, AlertType.ERROR);
            callback.showAlert(alert);
        } catch (SecurityException err) {
            Alert alert = new Alert("Error", "Connection Error", null, AlertType.ERROR);
            callback.showAlert(alert);
        } catch (Throwable err) {
            Alert alert = new Alert("Error", err.toString(), null, AlertType.ERROR);
            callback.showAlert(alert);
        } finally {
            // An IOException thrown while closing is ignored, so dismiss below is still reached.
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
            callback.dismiss();
        }
    }

    /** Returns the content of the third textarea in the response, or null if there is none. */
    private static String extractResult(HttpConnection conn, InputStream in) throws IOException {
        // Any status other than 200 becomes an IOException carrying the server's message, which
        // run shows as an alert unless the task was cancelled.
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpConnection.HTTP_OK) {
            throw new IOException(conn.getResponseMessage());
        }

        // The response is scanned one byte at a time, and each byte is appended as one char. buf
        // holds the current tag text while inTag is set, and the area's contents once inArea is
        // set.
        int count = 0;
        StringBuffer buf = new StringBuffer();
        boolean inTag = false;
        boolean inArea = false;
        while (true) {
            int value = in.read();
            if (value < 0) {
                break;
            }

            // Inside the target area, the first '<' ends the content, and the text gathered so far
            // is the result.
            if (value == '<') {
                if (inArea) {
                    return buf.toString();
                }

                inTag = true;
            }
            if (inTag || inArea) {
                buf.append((char) value);
            }

            if (value == '>') {
                inTag = false;
                String tag = buf.toString();
                // Because of short-circuit evaluation, count grows only for tags that start with
                // "<textarea", so other tags never advance it.
                if (tag.startsWith("<textarea") && ++count == 3) {
                    inArea = true;
                }
                buf.setLength(0);
            }
        }

        // Reached when the stream ends before the third textarea, or before that area is closed by
        // a '<'; run then sets the item's text to null.
        return null;
    }

    /**
     * Only lowers the flag and does not interrupt a blocking read or write; run finds it at its
     * next check.
     */
    public void cancel() {
        running = false;
    }
}
