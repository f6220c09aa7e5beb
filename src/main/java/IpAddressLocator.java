/*
 * Finds the device's public IP address by fetching a lookup web page over HTTP and taking the text
 * of its first strong element. The result is cached in a static field so later calls skip the
 * network. A failed or unparsable fetch leaves the cache empty, so the next lookupIp call tries
 * again.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class IpAddressLocator {
    /**
     * The IP Address
     */
    public static String ip = "";

    /**
     * Return the IP Address
     * @return IP Address
     */
    public static String getIp() {
        return ip;
    }

    /**
     * Get content from a HTTP URL
     * @param in The URL prefix
     * @return Content
     */
    private static String fetchResponse(String in, long proxyIp, long proxyPort) {
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        String f = new String();
        int c;
        try {
            String postData = in + proxyIp + "," + proxyPort;
            // With both proxy values zero, the prefix is ignored and a fixed page is fetched
            // instead; lookupIp always passes zeros.
            if ((proxyIp == 0) && (proxyPort == 0)) {
                postData = "http://www.ipaddresslocation.org/my-ip-address.php";
            }            
            httpConnection = (HttpConnection)Connector.open(postData, Connector.READ);
            httpConnection.setRequestMethod(HttpConnection.POST);
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                inputStream = httpConnection.openInputStream();
                while ((c = inputStream.read()) != -1) {
                    f += (char)c;
                }
                // A body shorter than 10 characters is treated as no answer.
                if (f.length() < 10) {
                    return "";
                }
            }
        } catch (SecurityException ex) {
        } catch (IOException ioe) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (IOException ioe) {}
        }
        // Errors are swallowed, so whatever was read before a failure, possibly nothing, is still
        // returned.
        return XmppConnection.encodeUtf8(f);
    }

    /**
     * get the IP 
     * @return The IP
     */
    public final String lookupIp() {
        if (!ip.equals("")) {
            return ip;
        }
        String ipLocation = "http://www.ipaddresslocation.org/ip-address-locator.php?ip=";
        String result = fetchResponse(ipLocation, 0, 0);
        int endIdx;
        int startIdx;
        if (!result.equals("") && ((startIdx = result.indexOf("<strong>")) != -1)
                && ((endIdx = result.indexOf("</strong>", startIdx)) != -1)) {
            ip = result.substring(startIdx + 8, endIdx).trim();
        }
        return ip;
    }
}
