import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Account settings stored as one byte record. serialize and deserialize must keep the same field
 * order and types.
 */
public final class Account {

    public int sentStyle = 0x00DD00;
    public int receivedStyle = 0xFF0000;
    private String name = "";
    private String host = "talkie.example";
    private String user = "@talkie-im.example";
    private String resource = "";
    private String nickname = "";
    private String avatar = "";
    private String group = "";
    private String lastMessage = "";
    private String sender = "";
    private String subject = "";
    private String jid = "";
    private String fullName = "";
    private String photo = "";
    private String email = "";
    private String bio = "";
    private String signature = "";
    private String status = Contact.footerText;
    private int loginType = 0;
    private int unreadCount = 0;
    private int port = 5222;
    /**
     * Not part of the serialized record, so callers set it separately after loading.
     */
    private int accountId = 0;
    private int autoConnect = 1;
    private int timeout = 0;
    private int reconnectDelay = 0;
    private int pingInterval = 0;
    private int maxBytes = 0;
    private int priority = 0;
    private int rosterVersion = 0;
    private int sequence = 0;
    private int tries = 0;
    private int flags = 0;
    private int presenceCode = 0;
    private int mode = 0;
    private int ttl = 0;
    private int reconnectFlag = 0;
    private int retryLimit = 0;
    private int loginAttempts = 0;
    private int enabled = 1;
    private int counter = 0;
    private int maxLength = 10;
    private int bufferSize = 100;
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
     * Only name and user come from the registration; every other field keeps its default.
     */
    public Account(RegistrationForm registration) {
        name = registration.getNickName();
        user = registration.getUserId();
    }

    /**
     * The field order here is the record format. Any field added, removed or moved must be changed
     * the same way in deserialize, or older records load into the wrong fields. A null string
     * field makes writeUTF throw, and the method then returns an empty array.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(name);
            dos.writeUTF(host);
            dos.writeUTF(user);
            dos.writeUTF(resource);
            dos.writeUTF(status);
            dos.writeInt(loginType);
            dos.writeInt(unreadCount);
            dos.writeInt(port);
            dos.writeInt(flags);
            dos.writeInt(presenceCode);
            dos.writeInt(autoConnect);
            dos.writeInt(mode);
            dos.writeInt(retryLimit);
            dos.writeInt(loginAttempts);
            dos.writeInt(enabled);
            dos.writeInt(counter);
            dos.writeInt(maxLength);
            dos.writeInt(bufferSize);
            dos.writeInt(version);
            dos.writeInt(sessionTimeout);

            dos.writeUTF(nickname);
            dos.writeUTF(avatar);
            dos.writeInt(priority);
            dos.writeUTF(group);
            dos.writeUTF(lastMessage);
            dos.writeInt(rosterVersion);
            dos.writeUTF(sender);
            dos.writeUTF(subject);
            dos.writeInt(reconnectFlag);
            dos.writeUTF(jid);
            dos.writeUTF(fullName);
            dos.writeInt(sequence);
            dos.writeUTF(photo);
            dos.writeUTF(email);
            dos.writeInt(tries);
            dos.writeUTF(signature);
            dos.writeUTF(bio);
            dos.writeInt(ttl);
            dos.writeInt(timeout);
            dos.writeInt(reconnectDelay);
            dos.writeInt(pingInterval);
            dos.writeInt(maxBytes);
            dos.flush();
            // pad the record with zeros
            if (baos.size() < 255) {
                for (int i = baos.size(); i < 255; i++) {
                    dos.writeInt(0);
                }
            }
            dos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Returns false on a short or malformed record. Fields read before the failure keep their new
     * values. Trailing padding is never read.
     */
    public final boolean deserialize(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            name = dis.readUTF();
            host = dis.readUTF();
            user = dis.readUTF();
            resource = dis.readUTF();
            status = dis.readUTF();
            loginType = dis.readInt();
            unreadCount = dis.readInt();
            port = dis.readInt();
            flags = dis.readInt();
            presenceCode = dis.readInt();
            autoConnect = dis.readInt();
            mode = dis.readInt();
            retryLimit = dis.readInt();
            loginAttempts = dis.readInt();
            enabled = dis.readInt();
            counter = dis.readInt();
            maxLength = dis.readInt();
            // Goes through the setter, so a stored 0 becomes 100.
            setBufferSize(dis.readInt());
            version = dis.readInt();
            sessionTimeout = dis.readInt();


            nickname = dis.readUTF();
            avatar = dis.readUTF();
            priority = dis.readInt();
            group = dis.readUTF();
            lastMessage = dis.readUTF();
            rosterVersion = dis.readInt();
            sender = dis.readUTF();
            subject = dis.readUTF();
            reconnectFlag = dis.readInt();
            jid = dis.readUTF();
            fullName = dis.readUTF();
            sequence = dis.readInt();
            photo = dis.readUTF();
            email = dis.readUTF();
            tries = dis.readInt();
            signature = dis.readUTF();
            bio = dis.readUTF();
            ttl = dis.readInt();
            timeout = dis.readInt();
            reconnectDelay = dis.readInt();
            pingInterval = dis.readInt();
            maxBytes = dis.readInt();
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

    public final String getResource() {
        return resource;
    }

    public final void setResource(String resource) {
        this.resource = resource;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public final String getNickname() {
        return nickname;
    }

    public final void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public final String getFullName() {
        return fullName;
    }

    public final void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public final String getLastMessage() {
        return lastMessage;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getBio() {
        return bio;
    }

    public final void setBio(String bio) {
        this.bio = bio;
    }

    /**
     * A null status is reported as an empty string; setStatus accepts null.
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

    /**
     * Returns the user field, the one set by setUser and written third in the record.
     */
    public final String getJid() {
        return user;
    }

    public final void setUser(String user) {
        this.user = user;
    }

    public final String getGroup() {
        return group;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final String getPhoto() {
        return photo;
    }

    public final void setGroup(String group) {
        this.group = group;
    }

    public final String getSender() {
        return sender;
    }

    public final void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * Returns the jid field, the one set by setJid.
     */
    public final String getUser() {
        return jid;
    }

    public final void setJid(String jid) {
        this.jid = jid;
    }

    public final String getEmail() {
        return email;
    }

    public final void setPhoto(String photo) {
        this.photo = photo;
    }

    public final String getSignature() {
        return signature;
    }

    public final void setSignature(String signature) {
        this.signature = signature;
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    /**
     * The argument is ignored; the count always becomes 0.
     */
    public final void resetUnreadCount(int unreadCount) {
        this.unreadCount = 0;
    }

    public final int getPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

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

    public final int getTimeout() {
        return timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final int getReconnectDelay() {
        return reconnectDelay;
    }

    public final void setReconnectDelay(int reconnectDelay) {
        this.reconnectDelay = reconnectDelay;
    }

    public final int getPingInterval() {
        return pingInterval;
    }

    public final void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public final int getMaxBytes() {
        return maxBytes;
    }

    public final void setMaxBytes(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final int getRosterVersion() {
        return rosterVersion;
    }

    public final void setRosterVersion(int rosterVersion) {
        this.rosterVersion = rosterVersion;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final int getTries() {
        return tries;
    }

    public final void setTries(int tries) {
        this.tries = tries;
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

    public final int getMode() {
        return mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getTtl() {
        return ttl;
    }

    public final void setTtl(int ttl) {
        this.ttl = ttl;
    }

    /**
     * The argument is ignored; this only sets reconnectFlag to 1.
     */
    public final void enableAutoReconnect(int retryLimit) {
        this.reconnectFlag = 1;
    }

    /**
     * Returns the same value as getRosterVersion.
     */
    public final int getRosterVersionAlias() {
        return this.rosterVersion;
    }

    /**
     * Code 0 and any value outside 1 to 3 give an empty string.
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

    public final int isEnabled() {
        return enabled;
    }

    public final int getCounter() {
        return counter;
    }

    /**
     * The argument is ignored; the counter always becomes 0.
     */
    public final void resetCounter(int counter) {
        this.counter = 0;
    }

    /**
     * Zero or negative stored values read as 10.
     */
    public final int getHistorySize() {
        if (maxLength <= 0) {
            return 10;
        }
        return maxLength;
    }

    public final int getBufferSize() {
        return bufferSize;
    }

    /**
     * Only 0 is replaced by 100; negative values are kept.
     */
    public final void setBufferSize(int bufferSize) {
        if (bufferSize == 0) {
            bufferSize = 100;
        }
        this.bufferSize = bufferSize;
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

    public final String toString() {
        return "name = " + name + ", host = " + host + ", user = " + user + ", status = " + status + ", id = " + accountId;
    }
}
