import java.util.Vector;

/**
 * Contact List, which is a wrapper of List and Vector:
 * maintain a pointer in Contact Screen to store contact list.
 */
public final class ContactList {
    /**
     * Vector to store all contacts in Contact Screen
     */
    private Vector entries;

    /**
     * Owner of this object: the contact screen of current user
     */
    private ContactListScreen owner;

    /**
     * Constructor of Contact List
     * @param s The screen, which is the owner of this object
     */
    public ContactList(ContactListScreen s) {
        owner = s;
        entries = new Vector();
    }

    /**
     * Return one element of contact list.
     * @param i The index of its row in the list, where hidden offline contacts have none
     * @return Contact Object
     */
    public final Contact getEntry(int i) {
        for (int k = 0; k <= i; k++) {
            if ((owner.getSettings().getShowOffline() != 1) && (((Contact)entries.elementAt(k)).getStatus() == 0)) {
                i++;
            }
        }
        return (Contact)entries.elementAt(i);
    }

    /**
     * The list row of the contact at a vector index: the shown contacts before it.
     * @param i The vector index
     * @return The row index
     */
    private int row(int i) {
        int row = 0;
        for (int k = 0; k < i; k++) {
            if ((owner.getSettings().getShowOffline() == 1) || (((Contact)entries.elementAt(k)).getStatus() != 0)) {
                row++;
            }
        }
        return row;
    }

    /**
     * This method is called when a 'status' has been sent to the client.
     * It's generally for contact's status
     * @param jidStr contact id.
     * @param nickname contact's nick name.
     * @param status user's contact status.
     * @param statusText status text.
     */
    public final void updateContact(String jidStr, String nickname,
            String status, String statusText) {
        String orig_jid = jidStr;
        if (jidStr.equals("msn.im-domain.example") || jidStr.equals("yim.im-domain.example") ||
                jidStr.equals("aim.im-domain.example") || jidStr.equals("icq.im-domain.example")) {
            return;
        }
        String jid;
        if (jidStr.indexOf("/") != -1) {
            jid = jidStr.substring(0, jidStr.indexOf("/"));
        } else {
            jid = jidStr;
        }
        Contact tmpF = null;
        // Remember the selection of the user
        int selectedContact = owner.getContactList().getSelectedIndex();
        // Traverse the contact list, find out if this user
        // exists in current contact list.
        for (int i = 0; i < entries.size(); i++) {
            Contact f = (Contact)entries.elementAt(i);
            if (f.getAddress().equals(jid)) {
                tmpF = f;
                // user exists.
                f = (Contact) (entries.elementAt(i));
                entries.removeElement(f);
                // In order to keep the list in step with the vector
                if ((owner.getSettings().getShowOffline() == 1) || (f.getStatus() != 0)) {
                    // Remove the list element temporarily. We need to update its
                    // status and sort it again.
                    owner.getContactList().delete(row(i));
                }
                break;
            }
        }
        if (tmpF == null) {
            // If this contact doesn't exist, create a new one and add it
            // to Contact List
            tmpF = new Contact(owner, owner.getDisplay());
            tmpF.setAddress(jid);
        }
        // An empty name (a presence without a nickname) keeps the name the contact already has.
        if (nickname != null && (nickname.length() > 0 || tmpF.getName().equals(jid))) {
            tmpF.setAlias(nickname);
        }
        // For each possible status, divide them into sub-categories.
        if (status != null) {
            if (status.equals("") || (status.equals(Contact.footerText))) {
                // If priority equals to the footerString, which is
                // default status string, make it default, and set the
                // status as AVAILABLE.
                status = "online";
                statusText = Contact.footerText;
                owner.playMidi("/imgs/knock.mid");
            }
            if (status.equals("unavailable")) {
                tmpF.setResource(0, statusText,
                        orig_jid);
            }
            if (status.equals("online") || status.equals("Open Talk!")) {
                tmpF.setResource(1, statusText, orig_jid);
            }
            if (status.equals("away") || status.equals("Stepped Out") ||
                    status.equals("Not at my Desk")) {
                tmpF.setResource(2, "Im away", orig_jid);
            }
            if (status.equals("xa") || status.equals("Be Right Back")) {
                tmpF.setResource(3, "Be Right Back", orig_jid);
            }
            if ((status.equals("dnd")) || status.equals("Busy") ||
                    status.equals("On the phone")) {
                tmpF.setResource(4, "Im busy", orig_jid);
            }
            if (status.equals("invisible")) {
                tmpF.setResource(0, "", orig_jid);
            }
        }
        insertSorted(tmpF);
        if ((selectedContact >= 0) && 
        		(selectedContact < owner.getContactList().size())) {
            owner.getContactList().setSelectedIndex(selectedContact, true);
        }
    }

    /**
     * A tool function.
     * Used in updateContact() method.
     * Sort the contact after adding the new contact.
     * @param f newly added contact
     */
    private void insertSorted(Contact f) {
        //Compare the contact with all contact in Vector, then order them.
        for (int i = 0; i < entries.size(); i++) {
            if ((((Contact)entries.elementAt(i)).isBefore(f, owner.getSettings()))) {
                entries.insertElementAt(f, i);
                if ((owner.getSettings().getShowOffline() == 1) || (f.getStatus() != 0)) {
                    owner.getContactList().insert(row(i), f.getUnreadLabel(), f.getIcon());
                }
                return;
            }
        }
        // Else, add it to list directly.
        entries.addElement(f);
        if ((owner.getSettings().getShowOffline() == 1) || (f.getStatus() != 0)) {
            owner.getContactList().append(f.getUnreadLabel(), f.getIcon());
        }
    }

    /**
     * refresh the contact list using inserSorted()
     * @param jid 
     */
    public final void refreshContact(String jid) {
        if (jid.indexOf("/") != -1) {
            jid = jid.substring(0, jid.indexOf("/"));
        }
        Contact tmpF;
        for (int i = 0; i < entries.size(); i++) {
            if ((((Contact)entries.elementAt(i)).getAddress().equals(jid))) {
                tmpF = (Contact) (entries.elementAt(i));
                entries.removeElement(tmpF);
                if ((owner.getSettings().getShowOffline() == 1) || (tmpF.getStatus() != 0)) {
                    owner.getContactList().delete(row(i));
                }
                insertSorted(tmpF);
                break;
            }
        }
    }

    /**
     * Removes a contact from the list
     * @param jid 
     */
    public final void removeContact(String jid) {
        if (jid.indexOf("/") != -1) {
            jid = jid.substring(0, jid.indexOf("/"));
        }
        Contact tmpF;
        for (int i = 0; i < entries.size(); i++) {
            if ((((Contact)entries.elementAt(i)).getAddress().equals(jid))) {
                tmpF = (Contact) (entries.elementAt(i));
                entries.removeElement(tmpF);
                if ((owner.getSettings().getShowOffline() == 1) || (tmpF.getStatus() != 0)) {
                    owner.getContactList().delete(row(i));
                }
                break;
            }
        }
    }

    /**
     * This method is called when a 'message' has been sent to the client.
     * It's generally for contact's information.
     * @param jid
     * @param info Message
     * @param messageId
     */
    public final void updateContactInfo(String jid, String info,
            String messageId) {
        if (info.trim().equals("")) {
            return;
        }
        if (jid.indexOf("/") != -1) {
            jid = jid.substring(0, jid.indexOf("/"));
        }
        Contact tmpF;
        for (int i = 0; i < entries.size(); i++) {
            if (((Contact)entries.elementAt(i)).getAddress().equals(jid)) {
            	owner.playMidi("/imgs/ring.mid");
                tmpF = (Contact) (entries.elementAt(i));
                tmpF.addMessage(info.trim(), true);
                tmpF.setMessageId(messageId);
                entries.removeElement(tmpF);
                if ((owner.getSettings().getShowOffline() == 1) || (tmpF.getStatus() != 0)) {
                    owner.getContactList().delete(row(i));
                }
                insertSorted(tmpF);
                break;
            }
        }
    }
}
