import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class RegistrationForm implements CommandListener {
	/**
	 * Form
	 */
	private Form form;

	/**
	 * Command for sending registration
	 */
	private Command sendCommand;

	/**
	 * Command for going back to the previous screen
	 */
	private Command backCommand;

	/**
	 * Display
	 */
	private Display display;

	/**
	 * Previous screen
	 */
	private Displayable previous;

	/**
	 * Text Field of Nick Name
	 */
	private TextField nickField;

	/**
	 * Text Field of User ID
	 */
	private TextField userIdField;

	/**
	 * Text Field of Person Email
	 */
	private TextField emailField;

	/**
	 * Text Field of Password
	 */
	private TextField passwordField;

	/**
	 * Text Field of Verify Password
	 */
	private TextField verifyField;

	/**
	 * Registration data
	 */
	private String registrationData;

	/**
	 * Registration Task
	 */
	private RegistrationTask sender;

	/**
	 * Profile list of the main menu
	 */
	private List profileList;

	/**
	 * Nick name
	 */
	private String nickName = "";

	/**
	 * User ID
	 */
	private String userId = "";

	/**
	 * Main menu
	 */
	private MainMenu parent;

	/**
	 * Registration Form
	 * @param d Display
	 * @param p Parent Screen
	 * @param l List
	 * @param m MainMenu
	 */
	public RegistrationForm(Display d, Displayable p, List l, MainMenu m) {
		display = d;
		previous = p;
		profileList = l;
		parent = m;
		form = new Form("Talkio Registration Form");
		sendCommand = new Command("Send", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 0);
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		nickField = new TextField("Nick Name:", "", 20, TextField.ANY);
		userIdField = new TextField("Talkio ID:", "@talkio.example",
				25, TextField.ANY);
		emailField = new TextField("Your E-mail:", "", 40, TextField.ANY);
		passwordField = new TextField("Talkio Password:", "", 40,
				TextField.PASSWORD);
		verifyField = new TextField("Verify Password:", "", 40, TextField.PASSWORD);
		form.append(nickField);
		form.append(userIdField);
		form.append(passwordField);
		form.append(verifyField);
		form.append(emailField);
		display.setCurrent(form);
	}
	/**
	 * Check if the email address is valid
	 * @param emailAddress the address to check
	 * @return true if it contains '@' and '.' and a suffix of at least 2 characters
	 */
    private static boolean isValidAddress(String emailAddress) {
    	if (emailAddress == null)
    		return false;
    	if ((emailAddress.indexOf("@") < 0))
    		return false;
    	if (emailAddress.indexOf(".") < 0)
    		return false;
    	String suffix;
    	if ((suffix = emailAddress.substring(emailAddress.lastIndexOf('.') + 1, emailAddress.length())).length() < 2) 
    		return false;
    	return true;
    }

	public final String getNickName() {
		return nickName;
	}

	public final String getUserId() {
		return userId;
	}

    public final void commandAction(Command c, Displayable s) {
    	if (c.equals(sendCommand)) {
    		String errorMsg = "";
    		boolean pass = true;
    		String name = nickField.getString();
    		String email = emailField.getString();
    		String password = passwordField.getString();
    		String verify = verifyField.getString();
    		String username = userIdField.getString();
    		int idEnd;
    		if (((idEnd = username.indexOf("@")) >= 0)) {
    			// Replace the domain part with the service domain
    			username = (username.substring(0, idEnd)) + "@talkio.example";
    		}
    		if (name.equals("")) {
    			errorMsg = "Invalid Nick Name";
    		} else if (username.equals("") || ((username.indexOf("@") >= 0) &&
    				(username.substring(0, username.indexOf("@")).equals(""))) ) {
    			errorMsg = "Invalid Talkio ID";
			} else if (password.equals("")) {
				errorMsg = "Invalid Password";
			} else {
				if (!isValidAddress(userIdField.getString())) {
					errorMsg = "Invalid Talkio ID!";
				} else if (password.length() < 6) {
					errorMsg = "Password length has to be at least 6 characters";
				} else if (!password.equals(verify)) {
	    			errorMsg = "Password and Verify Password are not matched!";
				} else if (email.equals("")) {
					errorMsg = "Invalid E-mail";
				} else if (!isValidAddress(email)) {
					errorMsg = "Invalid email address!";
				}
			}
			if (!errorMsg.equals("")) {
				Alert a = new Alert("Registration Error", errorMsg, null,
						AlertType.ERROR);
				a.setTimeout(Alert.FOREVER);
				display.setCurrent(a);
				pass = false;
			} else {
				String postData = "name=" + ContactListScreen.urlEncode(nickField.getString()) +
					"&username=" + ContactListScreen.urlEncode(username) +
					"&email=" + ContactListScreen.urlEncode(emailField.getString()) +
					"&password=" + ContactListScreen.urlEncode(passwordField.getString()) +
					"&password2=" + ContactListScreen.urlEncode(verifyField.getString());
				postData += "&language=0&id=0&gid=0&useractivation=1"
					+ "&option=com_registration&task=saveRegistration"
					+ "&userid=mobile";
				registrationData = postData;
				nickName = nickField.getString();
				userId = username;
			}
			if (pass) {
    			try {
    				// Show a waiting alert
    				Alert wait = new Alert("Send Registration",
    				"Please wait while sending your registration!", null,
    				AlertType.INFO);
    				// Start a thread to send registration while showing an alert
    				sender = new RegistrationTask(registrationData, display,
    						previous, profileList, parent, wait);
    				sender.start();
    				wait.setTimeout(600000);
    				display.setCurrent(wait);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	if (c.equals(backCommand)) {
    		// Exit registration form
    		display.setCurrent(previous);
    	}
    }
}
