/*
 * Holds one chat contact: its address, optional alias, per-resource presence, message history and
 * a lazily created ChatForm. Presence arrives through setResource, which folds every resource's
 * status code into one status and status text. getIcon then picks an icon from that status and
 * from domain substrings in the address. addMessage builds a timestamped MessageView, optionally
 * swaps smiley text for images, inserts it into the chat form and trims history to the configured
 * size. All icons are loaded once in a static initializer shared by every instance, and isBefore
 * gives the pairwise ordering used for the contact list.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class Contact
{
  /**
   * Each entry pairs by position with smileyIndices, which names the image file under /smiles/, so
   * the two arrays must stay the same length. addMessage matches in array order, so longer forms
   * such as ":))" come before their prefix ":)" and are consumed first. Entries ending in a space
   * match only when followed by one.
   */
  public static String[] smileys = {
    ":))", ":-))", "=))", ":)", ":-)", "=)", ";)", ";-)", ":D", ":-D", "=D", ":P", ":-P", "=P", ":-p", ":p", "=p", ";P", ";-P", ";p", ";-p", ":lol:", "<lol>", "lol ", "LOL ", ":*", ":-*", ":{}", ":-{}", ":(", ":-(", "=(", ":<", ":-<", "=<", ":cry:", "B-)", "B)", "SALA;", "Sala;", "sala;", "Salat;" };
  public static String[] smileyIndices = { "3", "3", "3", "1", "1", "1", "2", "2", "3", "3", "3", "4", "4", "4", "4", "4", "4", "5", "5", "5", "5", "6", "6", "6", "6", "7", "7", "7", "7", "8", "8", "8", "9", "9", "9", "9", "10", "10", "11", "11", "11", "11" };

  private String alias = "";

  private String statusText = "";

  private String address = "";
  /**
   * Parallel to messageLabels: addMessage appends to both and history trimming removes index 0
   * from both, so they stay the same length.
   */
  private Vector messages = new Vector();
  private Vector messageLabels = new Vector();
  /**
   * Set by addMessage unless the chat form is on screen, cleared by clearUnread; it drives
   * getUnreadLabel and the first rule of isBefore.
   */
  private boolean unread = false;
  private String messageId = "0";
  /**
   * MenuItem entries, one per lowercase resource name, each holding that resource's status code as
   * its index; setResource drops every entry whose code is 0.
   */
  private Vector resources = new Vector();
  /**
   * Created on first use by getChatScreen; while it is null, setAlias and setResource skip their
   * screen updates.
   */
  private ChatForm chatScreen = null;
  private Display display;
  private ContactListScreen app;
  /**
   * Aggregate code from setResource; getIcon shows 0 with offline icons, 1 online, 3 alternate
   * away, 4 busy and any other value away.
   */
  private int status = 0;



  public static Image webOnlineIcon;
  private static Image msnOnlineIcon;
  private static Image yahooOnlineIcon;
  private static Image googleOnlineIcon;
  private static Image aimOnlineIcon;
  private static Image icqOnlineIcon;
  private static Image facebookOnlineIcon;

  public static Image webOfflineIcon;
  private static Image yahooOfflineIcon;
  private static Image msnOfflineIcon;
  private static Image googleOfflineIcon;
  private static Image aimOfflineIcon;
  private static Image icqOfflineIcon;
  private static Image facebookOfflineIcon;

  public static Image webAwayIcon;
  private static Image msnAwayIcon;
  private static Image yahooAwayIcon;
  private static Image googleAwayIcon;
  private static Image aimAwayIcon;
  private static Image icqAwayIcon;
  private static Image facebookAwayIcon;

  public static Image xAwayIcon;
  private static Image msnAwayAltIcon;
  private static Image yahooAwayAltIcon;
  private static Image googleXaIcon;
  private static Image aimAwayAltIcon;
  private static Image icqAwayAltIcon;
  private static Image facebookAwayAltIcon;

  public static Image webBusyIcon;
  private static Image msnBusyIcon;
  private static Image yahooBusyIcon;
  private static Image googleBusyIcon;
  private static Image aimBusyIcon;
  private static Image icqBusyIcon;
  private static Image facebookBusyIcon;

  public static Image yahooIcon;
  public static Image msnIcon;
  public static Image gtalkIcon;
  public static Image aimIcon;
  public static Image icqIcon;
  public static Image facebookIcon;
  public static Image registerIcon;

  public static String footerText = "On mobile by ImGate www.imgate.example";

  /**
   * Runs once when the class loads; any image that fails to load stays null because loadImage
   * swallows the IOException.
   */
  static
  {
    webOnlineIcon = loadImage("/imgs/w_online.png");
    msnOnlineIcon = loadImage("/imgs/msn_online.png");
    msnAwayAltIcon = loadImage("/imgs/msn_away.png");
    msnOfflineIcon = loadImage("/imgs/msn_offline.png");
    aimOnlineIcon = loadImage("/imgs/aim_online.png");
    icqOnlineIcon = loadImage("/imgs/icq_online.png");
    yahooOnlineIcon = loadImage("/imgs/y_online.png");
    facebookOnlineIcon = loadImage("/imgs/facebook_online.png");
    googleOnlineIcon = loadImage("/imgs/google_online.png");

    yahooOfflineIcon = loadImage("/imgs/y_offline.png");
    googleOfflineIcon = loadImage("/imgs/google_offline.png");
    webOfflineIcon = loadImage("/imgs/w_offline.png");

    aimOfflineIcon = loadImage("/imgs/aim_offline.png");
    icqOfflineIcon = loadImage("/imgs/icq_offline.png");
    facebookOfflineIcon = loadImage("/imgs/facebook_offline.png");

    yahooIcon = loadImage("/imgs/yahoo.png");
    msnIcon = loadImage("/imgs/msn.png");
    gtalkIcon = loadImage("/imgs/gtalk.png");
    aimIcon = loadImage("/imgs/aim.png");
    icqIcon = loadImage("/imgs/icq.png");
    facebookIcon = loadImage("/imgs/facebook.png");

    registerIcon = loadImage("/imgs/register.png"); 

    webAwayIcon = loadImage("/imgs/w_away.png");
    msnAwayIcon = loadImage("/imgs/msn_away.png");
    yahooAwayIcon = loadImage("/imgs/y_away.png");
    googleAwayIcon = loadImage("/imgs/google_away.png");
    aimAwayIcon = loadImage("/imgs/aim_away.png");
    icqAwayIcon = loadImage("/imgs/icq_away.png");
    facebookAwayIcon = loadImage("/imgs/facebook_away.png");

    xAwayIcon = loadImage("/imgs/x_away.png");
    yahooAwayAltIcon = loadImage("/imgs/y_away.png");
    googleXaIcon = loadImage("/imgs/google_xa.png");
    aimAwayAltIcon = loadImage("/imgs/aim_away.png");
    icqAwayAltIcon = loadImage("/imgs/icq_away.png");
    facebookAwayAltIcon = loadImage("/imgs/facebook_away.png");

    webBusyIcon = loadImage("/imgs/w_busy.png");
    msnBusyIcon = loadImage("/imgs/msn_occ.png");
    yahooBusyIcon = loadImage("/imgs/y_busy.png");
    googleBusyIcon = loadImage("/imgs/google_busy.png");
    aimBusyIcon = loadImage("/imgs/aim_busy.png");
    icqBusyIcon = loadImage("/imgs/icq_busy.png");
    facebookBusyIcon = loadImage("/imgs/facebook_busy.png");
  }

  /**
   * refreshScreen goes through getChatScreen, so the form exists before show is called.
   */
  public final void clearUnread()
  {
    this.unread = false;
    refreshScreen();
    this.chatScreen.show();
  }

  public final void addMessage(String message, boolean myMessage) {
    this.messages.addElement(message);

    Calendar calendar = Calendar.getInstance();
    // HOUR_OF_DAY already includes any daylight time, so it is used as is.
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // The minute is padded to two digits, so for example 9:05. The hour is not padded.
    String date = hour + ":" + (calendar.get(Calendar.MINUTE) < 10 ? "0" + calendar.get(Calendar.MINUTE) : "" + calendar.get(Calendar.MINUTE));

    // The width cap is the chat form's width so the text wraps inside it; getChatScreen creates
    // the form if needed.
    MessageView messageView = new MessageView(display);
    messageView.setMaxWidth(getChatScreen().getForm().getWidth());

    // Sent messages get "<<" in sentColor plus the form's default command and listener, so
    // selecting one acts like the form's default command; received ones get ">>" in receivedColor.
    if (myMessage) {
      this.messageLabels.addElement(date + " << ");
      messageView.addText(date + " << ", this.app.getSettings().sentColor, true, null, 0);

      messageView.setDefaultCommand(getChatScreen().getDefaultCommand());
      messageView.setItemCommandListener(getChatScreen());
    } else {
      this.messageLabels.addElement(date + " >> ");
      messageView.addText(date + " >> ", this.app.getSettings().receivedColor, true, null, 0);
    }

    if (this.app.getSettings().getSmileyMode() > 0) {
      // Split the text around each smiley; smileyIds.elementAt(k) belongs between splits k and k + 1
      Vector splits = new Vector();
      // Each pattern is searched in every piece; a hit replaces the piece with its before and
      // after text and inserts the id at the same position, then the loop moves on to the after
      // piece, so repeats are found too. Example: "hi :)) x" matches ":))" at 3, giving pieces "hi
      // " and " x" with ids ["3"], and ":)" later finds nothing.
      splits.addElement(message);

      Vector smileyIds = new Vector();
      for (int i = 0; i < smileys.length; i++) {
        for (int j = 0; j < splits.size(); j++) {
          String split = splits.elementAt(j).toString();
          int index = split.indexOf(smileys[i]);
          if (index != -1) {
            String before = split.substring(0, index);
            String after = split.substring(index + smileys[i].length());
            splits.insertElementAt(after, j + 1);
            splits.removeElementAt(j);
            splits.insertElementAt(before, j);
            smileyIds.insertElementAt(smileyIndices[i], j);
          }
        }
      }

      // There is always one more piece than ids, so the last piece gets no image; pieces can be
      // empty strings.
      for (int i = 0; i < splits.size(); i++) {
        messageView.addText(splits.elementAt(i).toString(), 0);
        if (i < smileyIds.size())
          messageView.addImage(loadImage("/smiles/" + smileyIds.elementAt(i) + ".png"));
      }
    }
    else {
      messageView.addText(message, 0);
    }

    messageView.lock();
    // Index 2 puts the newest message at the top, below the form's first two items, so the oldest
    // message is the form's last item.
    getChatScreen().getForm().insert(2, messageView);
    this.unread = true;
    if (this.display.getCurrent() == getChatScreen().getForm())
      this.unread = false;
    // Exactly one oldest entry is dropped per call, from both vectors and from the end of the
    // form; with a history size of 20, the 21st message removes the first.
    if (this.messages.size() > this.app.getSettings().getHistorySize()) {
      this.messages.removeElementAt(0);
      this.messageLabels.removeElementAt(0);
      getChatScreen().getForm().delete(getChatScreen().getForm().size() - 1);
    }
  }

  public final String getUnreadLabel()
  {
    // An unread contact shows as "* " followed by its name.
    if(this.unread == true)
     return "* " + getName();
    else
      return getName();
  }
  /**
   * Returns null when the resource cannot be read, so callers can receive null images.
   */
  public static Image loadImage(String imagePath)
  {
    try
    {
      return Image.createImage(imagePath);
    } catch(IOException e) {
    }return null;
  }
  public Contact(ContactListScreen contListScreen, Display display)
  {
    this.app = contListScreen;
    this.display = display;
  }

  /**
   * The single place the chat form is built; every other access should go through here or test
   * chatScreen for null.
   */
  private ChatForm getChatScreen() {
    if (this.chatScreen == null) {
      this.chatScreen = new ChatForm(this.display, this.app, this);
    }
    return this.chatScreen;
  }

  // Ordering for the contact list: unread first, then online, then by status and name
  public final boolean isBefore(Contact contact, Account account)
  {
    // First rule: true when this contact is read and the other unread, false in the reverse. The
    // second rule does the same for offline status 0 against any non-zero status.
    if ((this.unread == true) && (contact.unread == false))
      return false;
    if ((this.unread == false) && (contact.unread == true))
      return true;
    if ((this.status != 0) && (contact.status == 0))
      return false;
    if ((this.status == 0) && (contact.status != 0))
      return true;
    // Reached with both statuses non-zero and different, unless the account's flags equal 1.
    // Status 1 on this side gives false; otherwise the higher code gives true, so 3 against 2
    // gives true and 2 against 1 gives true.
    if ((this.status != contact.status) && (account.getFlags() != 1)) {
      if (contact.status == 0) {
        return false;
      }

      switch (this.status) { 
        case 0: 
          return true;
        case 1:
          return false;
        case 2:
        case 3:
      }
      if (this.status > contact.status)
        return true;
      return false;
    }

    // Case-insensitive comparison over the shorter length, then the longer name gives true. For
    // example, "Bob" against "bobby" has an equal prefix and 3 < 5, so the result is false, and
    // equal names also give false.
    int userLength = getName().length();
    int contactLength = contact.getName().length();
    String lcUserName = getName().toLowerCase();
    String lcContactName = contact.getName().toLowerCase();

    for (int idx = 0; idx < (userLength > contactLength ? contactLength : userLength); idx++) {
      if (lcUserName.charAt(idx) > lcContactName.charAt(idx))
        return true;
      if (lcUserName.charAt(idx) < lcContactName.charAt(idx))
        return false;
    }

    if (userLength > contactLength)
      return true;
    return false;
  }

  public final Image getIcon()
  {
    // Status picks the icon set, and the first matching domain check picks the network in the same
    // order in every branch, falling back to the generic icons. Status 2 and any unlisted code
    // fall through to the away set below.
    switch (this.status)
    {
    case 0:
      if (isMsn() > 0)
        return msnOfflineIcon;
      if (isYahoo() > 0)
          return yahooOfflineIcon;
        if (isGmail() > 0)
          return googleOfflineIcon;
        if (isAim() > 0)
          return aimOfflineIcon;
        if (isIcq() > 0)
          return icqOfflineIcon;
        if (isFacebook() > 0)
          return facebookOfflineIcon;
        return webOfflineIcon;
      case 1:
        if (isMsn() > 0)
          return msnOnlineIcon;
        if (isYahoo() > 0)
          return yahooOnlineIcon;
        if (isGmail() > 0)
          return googleOnlineIcon;
        if (isAim() > 0)
          return aimOnlineIcon;
        if (isIcq() > 0)
          return icqOnlineIcon;
        if (isFacebook() > 0)
          return facebookOnlineIcon;
        return webOnlineIcon;
      case 3:
        if (isMsn() > 0)
          return msnAwayAltIcon;
        if (isYahoo() > 0)
          return yahooAwayAltIcon;
        if (isGmail() > 0)
          return googleXaIcon;
        if (isAim() > 0)
          return aimAwayAltIcon;
        if (isIcq() > 0)
          return icqAwayAltIcon;
        if (isFacebook() > 0)
          return facebookAwayAltIcon;
        return xAwayIcon;
      case 4:
        if (isMsn() > 0)
          return msnBusyIcon;
        if (isYahoo() > 0)
          return yahooBusyIcon;
        if (isGmail() > 0)
          return googleBusyIcon;
        if (isAim() > 0)
          return aimBusyIcon;
        if (isIcq() > 0)
          return icqBusyIcon;
        if (isFacebook() > 0)
          return facebookBusyIcon;
        return webBusyIcon;
      }

    if (isMsn() > 0)
      return msnAwayIcon;
    if (isYahoo() > 0)
      return yahooAwayIcon;
    if (isGmail() > 0)
      return googleAwayIcon;
    if (isAim() > 0)
      return aimAwayIcon;
    if (isIcq() > 0)
      return icqAwayIcon;
    if (isFacebook() > 0)
      return facebookAwayIcon;
    return webAwayIcon;
  }

  public static Image getStatusIcon(int status)
  {
    // Maps the given code with the generic icons only: 0 online, 1 away, 2 extended away, 3 busy,
    // 4 offline, and any other value away.
    switch (status) {
    case 0:
      return webOnlineIcon;
    case 1:
      return webAwayIcon;
    case 2:
      return xAwayIcon;
    case 3:
      return webBusyIcon;
    case 4:
      return webOfflineIcon;
    }

    return webAwayIcon;
  }
  public final String getName() {
    // Falls back to the address while no alias is set.
    if (this.alias != "") {
      return this.alias;
    }
    return this.address;
  }

  public final void setAlias(String alias)
  {
    // An empty alias is derived from the address: "jane%gw@host" gives "jane" and "bob@host" gives
    // "bob". A separator at position 0, or none at all, leaves it empty, so getName shows the
    // address.
    if (alias == "") {
      int slash = this.address.indexOf("%");

      if (slash > 0) {
        alias = this.address.substring(0, slash);
      } else {
        int at = this.address.indexOf("@");

        if (at > 0)
          alias = this.address.substring(0, at);
      }
    }

    this.alias = alias;

    if (this.chatScreen != null)
      getChatScreen().getForm().setTitle(alias);
  }

  public final int getStatus()
  {
    return this.status;
  }

  public final void setResource(int index, String label, String resource)
  {
    // Lowercased so that resource names match regardless of case.
    resource = resource.toLowerCase();
    MenuItem rs = null;

    int foundIndex = -1;
    // Scans every entry, so if duplicates existed the last match would win.
    for (int i = 0; i < this.resources.size(); i++) {
      if (this.resources.elementAt(i).toString().equals(resource)) {
        foundIndex = i;
       rs = (MenuItem)this.resources.elementAt(i);
      }
    }

    if (foundIndex == -1)
    {
      // A new resource reporting code 0 changes nothing and returns early, before status is
      // recomputed.
      if (index == 0)
      {
        return;
      }

      rs = new MenuItem(resource, label, index);
      this.resources.addElement(rs);
    }
    else {
      // A known resource is updated and moved to the front, which decides label ties in the loop
      // below.
      rs.setIndex(index);
      rs.setLabel(label);
      this.resources.removeElementAt(foundIndex);
      this.resources.insertElementAt(rs, 0);
    }

    // Iterates backwards so removals do not shift entries still to be visited.
    for (int i = this.resources.size() - 1; i >= 0; i--) {
      rs = (MenuItem)this.resources.elementAt(i);
      if (rs.getIndex() == 0) {
        this.resources.removeElementAt(i);
      }
    }
    if (this.resources.size() == 0) {
      this.status = 0;
      this.statusText = "";
    }

    int maxStatus = 0;
    String maxText = "";

    // Effective precedence is 1 > 4 > 2 > 3 > 0, whatever the order. For example, [3, 2] gives 2
    // and [4, 2] gives 4. For codes 1, 2 and 3 the label comes from the first resource with that
    // code; for code 4 it comes from the last one.
    for (int i = 0; i < this.resources.size(); i++) {
      rs = (MenuItem)this.resources.elementAt(i);
      if ((rs.getIndex() == 1) && (maxStatus != 1)) {
        maxStatus = 1;
        maxText = rs.getLabel();
      }

      if ((rs.getIndex() == 2) && ((maxStatus == 3) || (maxStatus == 0))) {
        maxStatus = 2;
        maxText = rs.getLabel();
      }

      if ((rs.getIndex() == 3) && (maxStatus == 0)) {
        maxStatus = 3;
        maxText = rs.getLabel();
      }

      if ((rs.getIndex() == 4) && (maxStatus != 1)) {
        maxStatus = 4;
        maxText = rs.getLabel();
      }
    }

    this.status = maxStatus;
    this.statusText = maxText;

    if (this.chatScreen != null)
      refreshScreen();
  }

  private void refreshScreen()
  {
    // Rebuilds the title row as icon plus status text, shown as "<Offline>" when the text is
    // empty, and replaces item 0 of the chat form with it. The width comes from the contact list
    // screen.
    MessageView titleView = new MessageView(this.app.getDisplay());
    titleView.setMaxWidth(this.app.getContactList().getWidth());
    titleView.addImage(getIcon());
    titleView.addText(" " + ((this.statusText.equals("")) ? "<Offline>" : this.statusText), 0);
    titleView.lock();
    getChatScreen().getForm().setTitle(getName());
    getChatScreen().getForm().delete(0);
    getChatScreen().getForm().insert(0, titleView);
    getChatScreen().setTextLayout(titleView);
  }

  public final String getAddress()
  {
    return this.address;
  }
  public final void setAddress(String address) { this.address = address; }

  public final String getMessageId() {
    return this.messageId;
  }

  public final void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  /**
   * Returns the live vector, so callers' changes affect this contact's history.
   */
  public final Vector getMessages() {
    return this.messages;
  }
  /**
   * Like the five checks below, a match counts only past position 0, so an address that starts
   * with the domain is not detected; it returns 1 or 0, which getIcon tests with > 0.
   */
  private int isMsn() {
    int at = this.address.indexOf("msn.im-domain.example");

    if (at > 0) {
      return 1;
    }
    return 0;
  }

  private int isYahoo() {
    int at = this.address.indexOf("yim.im-domain.example");

    if (at > 0) {
      return 1;
    }
    return 0;
  }

  private int isGmail() {
    int at = this.address.indexOf("gmail.com");

    if (at > 0) {
      return 1;
    }
    return 0;
  }

  private int isAim() {
    int at = this.address.indexOf("aim.im-domain.example");

    if (at > 0) {
      return 1;
    }
    return 0;
  }

  private int isIcq() {
    int at = this.address.indexOf("icq.im-domain.example");

    if (at > 0) {
      return 1;
    }
    return 0;
  }

  private int isFacebook() {
    int at = this.address.indexOf("chat.facebook.com");

    if (at > 0) {
      return 1;
    }
    return 0;
  }
}
