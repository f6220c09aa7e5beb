/*
 * Holds one chat account's settings and its credentials for several other services, and converts
 * them to and from a flat byte record. serialize writes the fields with a DataOutputStream in a
 * fixed order, and deserialize reads them back in exactly that order, so the two methods define
 * one format. A field added, removed or moved in one must be matched in the other, or every later
 * field is read from the wrong bytes. accountId, the two colors and the display options are not in
 * the record and live only in memory. The remaining methods are accessors, and a few of them
 * substitute defaults for zero or null values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Account {

    /**
     * Colors are 0xRRGGBB values. They are not written to the record, so deserialize leaves
     * whatever values this object already has.
     */
    public int sentColor = 0x00DD00;
    public int receivedColor = 0xFF0000;
    private String name = "";
    /**
     * These defaults for host and jid apply until deserialize or a setter replaces them. The
     * registration constructor replaces jid but leaves host as it is.
     */
    private String host = "talkie.example";
    private String jid = "@talkie-im.example";
    private String password = "";
    private String msnPassword = "";
    private String facebookPassword = "";
    private String yahooUsername = "";
    private String icqPassword = "";
    private String gmailUsername = "";
    private String gmailPassword = "";
    private String aimUsername = "";
    private String aimPassword = "";
    private String msnUsername = "";
    private String yahooPassword = "";
    private String icqUsername = "";
    private String facebookUsername = "";
    /**
     * Starts as the shared Contact.footerText rather than an empty string.
     */
    private String status = Contact.footerText;
    private int loginType = 0;
    private int unreadCount = 0;
    /**
     * 5222 is the standard XMPP client port.
     */
    private int port = 5222;
    private int accountId = 0;
    /**
     * Options such as autoConnect and enabled are ints that default to 0 or 1. Each takes four
     * bytes in the record, so changing one to a boolean would change the layout that deserialize
     * expects.
     */
    private int autoConnect = 1;
    private int locationFlag = 0;
    private int translatorFlag = 0;
    private int arabicHadithFlag = 0;
    private int englishHadithFlag = 0;
    private int yahooFlag = 0;
    private int msnFlag = 0;
    private int aimFlag = 0;
    private int icqFlag = 0;
    private int flags = 0;
    private int presenceCode = 0;
    private int gmailFlag = 0;
    private int facebookFlag = 0;
    private int reconnectFlag = 0;
    private int retryLimit = 0;
    private int loginAttempts = 0;
    private int enabled = 1;
    private int counter = 0;
    /**
     * Zero is treated as unset for both fields: getHistorySize reports 10, and setVolume stores
     * 100 in its place.
     */
    private int historySize = 10;
    private int volume = 100;
    private int version = 1;
    private int sessionTimeout = 0;
    /**
     * Like accountId, these are not part of the serialized record.
     */
    private int showOffline = 1;
    private int smileyMode = 1;
    private int keepStatus = 0;
    private int keepShow = 0;

    public Account() {
    }

    /**
     * Only name and jid come from the registration; every other field keeps its default.
     */
    public Account(RegistrationForm registration) {
        name = registration.getNickName();
        jid = registration.getUserId();
    }

    /**
     * Writes the record in this order: five UTF strings (name, host, jid, password, status),
     * fifteen ints, then the other services' usernames, passwords and flags interleaved, and
     * finally four more flag ints. writeUTF puts a two-byte length before each string, so the
     * record size varies with the text. Any exception, including one from a null string field, is
     * printed, and an empty array is returned instead of a partial record.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(name);
            dos.writeUTF(host);
            dos.writeUTF(jid);
            dos.writeUTF(password);
            dos.writeUTF(status);
            dos.writeInt(loginType);
            dos.writeInt(unreadCount);
            dos.writeInt(port);
            dos.writeInt(flags);
            dos.writeInt(presenceCode);
            dos.writeInt(autoConnect);
            dos.writeInt(gmailFlag);
            dos.writeInt(retryLimit);
            dos.writeInt(loginAttempts);
            dos.writeInt(enabled);
            dos.writeInt(counter);
            dos.writeInt(historySize);
            dos.writeInt(volume);
            dos.writeInt(version);
            dos.writeInt(sessionTimeout);

            // This second section alternates between services rather than grouping each service's
            // fields together. deserialize reads the same sequence, so any reordering here has to
            // be mirrored there.
            dos.writeUTF(msnPassword);
            dos.writeUTF(facebookPassword);
            dos.writeInt(yahooFlag);
            dos.writeUTF(yahooUsername);
            dos.writeUTF(icqPassword);
            dos.writeInt(msnFlag);
            dos.writeUTF(gmailUsername);
            dos.writeUTF(gmailPassword);
            dos.writeInt(reconnectFlag);
            dos.writeUTF(aimUsername);
            dos.writeUTF(aimPassword);
            dos.writeInt(aimFlag);
            dos.writeUTF(msnUsername);
            dos.writeUTF(yahooPassword);
            dos.writeInt(icqFlag);
            dos.writeUTF(facebookUsername);
            dos.writeUTF(icqUsername);
            dos.writeInt(facebookFlag);
            dos.writeInt(locationFlag);
            dos.writeInt(translatorFlag);
            dos.writeInt(arabicHadithFlag);
            dos.writeInt(englishHadithFlag);
            dos.flush();
            // pad the record with zeros
            if (baos.size() < 255) {
                // Records of 255 bytes or more get no padding. deserialize stops after the last
                // flag int, so padding bytes are never read back.
                for (int i = baos.size(); i < 255; i++) {
                    dos.writeInt(0);
                }
            }
            // Closing a DataOutputStream over a ByteArrayOutputStream keeps the bytes, so
            // toByteArray still returns the full record.
            dos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Reads fields in serialize's order and returns true only if every read succeeds. On truncated
     * or malformed data the exception is printed and false is returned. Fields read before the
     * failure already hold their new values while later ones keep their old values, so the object
     * can be left half updated.
     */
    public final boolean deserialize(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            name = dis.readUTF();
            host = dis.readUTF();
            jid = dis.readUTF();
            password = dis.readUTF();
            status = dis.readUTF();
            loginType = dis.readInt();
            unreadCount = dis.readInt();
            port = dis.readInt();
            flags = dis.readInt();
            presenceCode = dis.readInt();
            autoConnect = dis.readInt();
            gmailFlag = dis.readInt();
            retryLimit = dis.readInt();
            loginAttempts = dis.readInt();
            enabled = dis.readInt();
            counter = dis.readInt();
            historySize = dis.readInt();
            // Goes through setVolume, so a stored 0 is loaded as 100.
            setVolume(dis.readInt());
            version = dis.readInt();
            sessionTimeout = dis.readInt();


            msnPassword = dis.readUTF();
            facebookPassword = dis.readUTF();
            yahooFlag = dis.readInt();
            yahooUsername = dis.readUTF();
            icqPassword = dis.readUTF();
            msnFlag = dis.readInt();
            gmailUsername = dis.readUTF();
            gmailPassword = dis.readUTF();
            reconnectFlag = dis.readInt();
            aimUsername = dis.readUTF();
            aimPassword = dis.readUTF();
            aimFlag = dis.readInt();
            msnUsername = dis.readUTF();
            yahooPassword = dis.readUTF();
            icqFlag = dis.readInt();
            facebookUsername = dis.readUTF();
            icqUsername = dis.readUTF();
            facebookFlag = dis.readInt();
            locationFlag = dis.readInt();
            translatorFlag = dis.readInt();
            arabicHadithFlag = dis.readInt();
            englishHadithFlag = dis.readInt();
            dis.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final String getHost() {
        return host;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getFacebookPassword() {
        return facebookPassword;
    }

    public final void setFacebookPassword(String facebookPassword) {
        this.facebookPassword = facebookPassword;
    }

    public final String getMsnPassword() {
        return msnPassword;
    }

    public final void setIcqPassword(String icqPassword) {
        this.icqPassword = icqPassword;
    }

    public final String getGmailPassword() {
        return gmailPassword;
    }

    public final void setGmailPassword(String gmailPassword) {
        this.gmailPassword = gmailPassword;
    }

    public final String getAimPassword() {
        return aimPassword;
    }

    public final void setAimPassword(String aimPassword) {
        this.aimPassword = aimPassword;
    }

    public final String getIcqPassword() {
        return icqPassword;
    }

    public final void setYahooPassword(String yahooPassword) {
        this.yahooPassword = yahooPassword;
    }

    public final String getIcqUsername() {
        return icqUsername;
    }

    public final void setIcqUsername(String icqUsername) {
        this.icqUsername = icqUsername;
    }

    /**
     * A null status is returned here as an empty string. serialize, by contrast, fails on a null
     * status and returns an empty array.
     */
    public final String getStatus() {
        if (status == null) {
            return "";
        }
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getJid() {
        return jid;
    }

    public final void setJid(String jid) {
        this.jid = jid;
    }

    public final String getYahooUsername() {
        return yahooUsername;
    }

    public final void setMsnPassword(String msnPassword) {
        this.msnPassword = msnPassword;
    }

    public final String getMsnUsername() {
        return msnUsername;
    }

    public final void setYahooUsername(String yahooUsername) {
        this.yahooUsername = yahooUsername;
    }

    public final String getGmailUsername() {
        return gmailUsername;
    }

    public final void setGmailUsername(String gmailUsername) {
        this.gmailUsername = gmailUsername;
    }

    public final String getAimUsername() {
        return aimUsername;
    }

    public final void setAimUsername(String aimUsername) {
        this.aimUsername = aimUsername;
    }

    public final String getYahooPassword() {
        return yahooPassword;
    }

    public final void setMsnUsername(String msnUsername) {
        this.msnUsername = msnUsername;
    }

    public final String getFacebookUsername() {
        return facebookUsername;
    }

    public final void setFacebookUsername(String facebookUsername) {
        this.facebookUsername = facebookUsername;
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final void resetUnreadCount(int unreadCount) {
        this.unreadCount = 0;
    }

    public final int getPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

    /**
     * The id is memory-only. A freshly deserialized object keeps the id it already had, which is 0
     * for a new Account.
     */
    public final int getAccountId() {
        return accountId;
    }

    public final void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public final int getAutoConnect() {
        return autoConnect;
    }

    public final void setAutoConnect(int autoConnect) {
        this.autoConnect = autoConnect;
    }

    public final int getLocationFlag() {
        return locationFlag;
    }

    public final void setLocationFlag(int locationFlag) {
        this.locationFlag = locationFlag;
    }

    public final int getTranslatorFlag() {
        return translatorFlag;
    }

    public final void setTranslatorFlag(int translatorFlag) {
        this.translatorFlag = translatorFlag;
    }

    public final int getArabicHadithFlag() {
        return arabicHadithFlag;
    }

    public final void setArabicHadithFlag(int arabicHadithFlag) {
        this.arabicHadithFlag = arabicHadithFlag;
    }

    public final int getEnglishHadithFlag() {
        return englishHadithFlag;
    }

    public final void setEnglishHadithFlag(int englishHadithFlag) {
        this.englishHadithFlag = englishHadithFlag;
    }

    public final int getYahooFlag() {
        return yahooFlag;
    }

    public final void setYahooFlag(int yahooFlag) {
        this.yahooFlag = yahooFlag;
    }

    public final int getMsnFlag() {
        return msnFlag;
    }

    public final void setMsnFlag(int msnFlag) {
        this.msnFlag = msnFlag;
    }

    public final int getAimFlag() {
        return aimFlag;
    }

    public final void setAimFlag(int aimFlag) {
        this.aimFlag = aimFlag;
    }

    public final int getIcqFlag() {
        return icqFlag;
    }

    public final void setIcqFlag(int icqFlag) {
        this.icqFlag = icqFlag;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getPresenceCode() {
        return presenceCode;
    }

    public final void setPresenceCode(int presenceCode) {
        this.presenceCode = presenceCode;
    }

    public final int getGmailFlag() {
        return gmailFlag;
    }

    public final void setGmailFlag(int gmailFlag) {
        this.gmailFlag = gmailFlag;
    }

    public final int getFacebookFlag() {
        return facebookFlag;
    }

    public final void setFacebookFlag(int facebookFlag) {
        this.facebookFlag = facebookFlag;
    }

    public final void enableAutoReconnect(int retryLimit) {
        this.reconnectFlag = 1;
    }

    /**
     * Maps presenceCode to the XMPP show values: 1 is away, 2 is xa and 3 is dnd. 0 and any other
     * code give an empty string.
     */
    public final String getPresenceText() {

        switch (presenceCode) {
            case 0:
                return "";
            case 1:
                return "away";
            case 2:
                return "xa";
            case 3:
                return "dnd";
            default:
                return "";
        }
    }

    public final int getLoginAttempts() {
        return loginAttempts;
    }

    /**
     * Returns the stored int, 1 by default, rather than a boolean.
     */
    public final int isEnabled() {
        return enabled;
    }

    public final int getCounter() {
        return counter;
    }

    public final void resetCounter(int counter) {
        this.counter = 0;
    }

    /**
     * A zero or negative value, including a zero loaded by deserialize, is reported as 10. The
     * field itself is left unchanged.
     */
    public final int getHistorySize() {
        if (historySize <= 0) {
            return 10;
        }
        return historySize;
    }

    public final int getVolume() {
        return volume;
    }

    /**
     * Only exactly 0 is replaced, so setVolume(0) stores 100. Negative values and values above 100
     * are stored as given.
     */
    public final void setVolume(int volume) {
        if (volume == 0) {
            volume = 100;
        }
        this.volume = volume;
    }

    public final int getShowOffline() {
        return showOffline;
    }

    public final int getSmileyMode() {
        return smileyMode;
    }

    public final int getKeepStatus() {
        return keepStatus;
    }

    public final int getKeepShow() {
        return keepShow;
    }

    public final int getVersion() {
        return version;
    }

    /**
     * Includes only name, host, jid, status and the id, and none of the password fields.
     */
    public final String toString() {
        return "name = " + name + ", host = " + host + ", jid = " + jid + ", status = " + status + ", id = " + accountId;
    }
}
