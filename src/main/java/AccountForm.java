/*
 * Builds one account screen whose mode picks a task: sign in, new account, password change, email
 * change, password recovery or user-id recovery. The constructor creates every field, and the
 * matching show method appends a subset of them, sets the title and mode, and writes
 * LoginForm.accountFlow. Submit runs the validator for the mode. Each validator stages input in
 * LoginForm's static fields, points the shared browser at an action, registers this form with
 * setPendingCallback(6, this, cookie) and shows the browser. putPair handles a type 6 reply,
 * committing staged values on success. putValue builds error text from the status and hint headers
 * of HttpParser.text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class AccountForm extends Form implements CommandListener, ValueEncoder {


    /**
     * Shown by putPair whenever a type 6 reply arrives, before onResult runs, whether the request
     * succeeded or failed.
     */
    private Displayable successDisplay;
    /**
     * Shown by the Back command; nothing entered on the form is kept in LoginForm.
     */
    private Displayable backDisplay;
    /**
     * Receives setBusy(false), saveLogin and onResult from putPair.
     */
    private LoginForm loginForm;

    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command submitCommand = new Command("Submit", Command.SCREEN, 2);


    // Form type: 1 sign in, 2 new account, 3 modify password,
    // 4 modify email, 5 recover password, 6 recover user id
    private int mode = 1;

    /**
     * The fields are created once, and each mode reuses them under different labels.
     * newPasswordField carries the password for both sign-in and new accounts.
     */
    private TextField userIdField = null;
    private TextField currentPasswordField = null;
    private TextField newPasswordField = null;
    private TextField confirmPasswordField = null;
    private TextField emailField = null;


    /**
     * Sets up the form display - entry point
     */
    public AccountForm(Displayable uaBackDisplay, Displayable uaSuccessDisplay,
            LoginForm uaLoginForm, int uaMode) {
        super("Log In");

        successDisplay = uaSuccessDisplay;
        backDisplay = uaBackDisplay;
        mode = uaMode;
        loginForm = uaLoginForm;
     
        // newPasswordField and currentPasswordField take at most 16 characters, the upper bound
        // that submitForm and changePassword check, while confirmPasswordField accepts 32.
        userIdField = new TextField("Userid",  "",  32, TextField.ANY);
        currentPasswordField = new TextField("Current Password", "",
                16, TextField.PASSWORD);
        newPasswordField = new TextField("New Password", "", 16,
                TextField.PASSWORD);
        confirmPasswordField = new TextField("Password Confirm",  "",  32,
                TextField.PASSWORD);
        emailField = new TextField("Email",  "",  32,  TextField.EMAILADDR);
        this.addCommand(backCommand);
        this.addCommand(submitCommand);

        // Add the approriate fields for the required form type
        switch (mode) {
            case 1:
                showSignIn();
                break;
            case 2:

                showNewAccount();
                break;
            case 3:
                showModifyPassword();
                
                break;
            case 4:
                showModifyEmail();
                break;
            case 5:
                showRecoverPassword();
                break;
            case 6:
                showRecoverUserId();
                break;
            default:
                break;
        }
        this.setCommandListener(this);
    }

    /**
     * Sets no title of its own and so keeps the "Log In" title from the constructor.
     */
    private void showSignIn() {
        mode = 1;
        // Each show method sets accountFlow. putValue compares it with "Recover Lost Password" and
        // "Recover Lost User Id" to pick its message. For modes 3 to 6 these strings equal the
        // cookies used with setPendingCallback.
        LoginForm.accountFlow = MainMenu.signOut;
        deleteAll();
        append(userIdField);
        // The constructor label "New Password" is replaced because submitForm reads the sign-in
        // password from this same field.
        newPasswordField.setLabel("Password");
        append(newPasswordField);

    }

    /**
     * newPasswordField keeps its "New Password" label here, and confirmPasswordField is added so
     * that submitForm can compare the two.
     */
    private void showNewAccount() {
        this.setTitle("New Account");
        mode = 2;
        LoginForm.accountFlow = MainMenu.albums;
        deleteAll();
        append(userIdField);
        append(newPasswordField);
        append(confirmPasswordField);
        emailField.setLabel("Email");
        append(emailField);
        append(
                "A valid email is the only way to recover your lost password.");
    }

    /**
     * Shows no user id field; changePassword checks LoginForm.loggedIn and compares the current
     * password with the stored one.
     */
    private void showModifyPassword() {
        setTitle("Modify Password");
        mode = 3;
        LoginForm.accountFlow = "Change Password";
        deleteAll();
        append(currentPasswordField);
        append(newPasswordField);
        append(confirmPasswordField);
    }

    /**
     * The email field is relabelled "New Email", so showRecoverUserId and showNewAccount must set
     * the label back to "Email".
     */
    private void showModifyEmail() {
        setTitle("Modify Email");
        mode = 4;
        LoginForm.accountFlow = "Change Email";
        deleteAll();
        append(currentPasswordField);
        emailField.setLabel("New Email");
        append(emailField);

        // accountEmail holds the registered address, set by putPair after sign-in or an email
        // change. The note appears only when it is known.
        if (LoginForm.accountEmail != null) {
            append("Your current registered email address is "
                    + LoginForm.accountEmail);
        }
    }

    /**
     * Only the user id is asked for; recoverAccount(true) validates it with isValidUserId and does
     * not read the email field.
     */
    private void showRecoverPassword() {
        setTitle("Recover Password");
        mode = 5;
        LoginForm.accountFlow = "Recover Lost Password";
        deleteAll();
        append(userIdField);
        append(
                "Your password will be sent to the email address registered with your account");
    }

    /**
     * userIdField is not appended, so recoverAccount(false) reads its constructor text "" into
     * pendingUserName.
     */
    private void showRecoverUserId() {
        setTitle("Recover User Name");
        mode = 6;
        LoginForm.accountFlow = "Recover Lost User Id";
        deleteAll();
        emailField.setLabel("Email");
        append(emailField);
        append(
            "Please provide the email address that you registered with the account.");

    }

    /*
     *  Show a given Displayable on the display
     *
     * @param   d    Displayable to show
     */
    private void showScreen(Displayable d) {
        Display.getDisplay(MainMidlet.getInstance()).setCurrent(d);
    }


    /**
     * ValueEncoder implementation
     */
    public void putPair(int dataType, Object uaCookie, Object data) {
        // The reply is a MediaItem whose first element is the reply text. message stays null when
        // data is null or the list is empty, and that counts as a failure below.
        MediaItem table = (MediaItem) data;

        String message = null;
        if (table != null && table.size() > 0) {
            message = (String) table.elementAt(0);
        }

        switch (dataType) {

            // reply to a request registered with setPendingCallback(6, ...)
            case 6:

                // The busy state is cleared and successDisplay is shown before the reply is
                // judged, so a failed reply also leaves that screen current.
                loginForm.setBusy(false);

                showScreen(successDisplay);

                // A reply is a failure if it has no text or contains "status". The cookie passed
                // to onResult is null for sign-in and new accounts.
                if (null == message || message.indexOf("status") != -1) {
                    // the request failed
                    loginForm.onResult(false, (String) uaCookie);
                    return;
                }

                // submitForm registers a null cookie, so any named cookie here comes from
                // changePassword, changeEmail or recoverAccount, and each returns before the
                // sign-in commit below.
                if (null != uaCookie) {

                    if (uaCookie.equals("Change Password")) {
                        // changePassword stages the new password in pendingPassword. It becomes the
                        // stored password only here, after the server accepted it, and is then
                        // saved.
                        LoginForm.password = LoginForm.pendingPassword;
                        loginForm.saveLogin();
                        loginForm.onResult(true, (String) uaCookie);
                        return;
                    }

                    if (uaCookie.equals("Change Email")) {
                        // changeEmail stages the new address in pendingEmail. It becomes the
                        // registered address that showModifyEmail displays.
                        LoginForm.accountEmail = LoginForm.pendingEmail;
                        loginForm.onResult(true, (String) uaCookie);
                        return;
                    }

                    // A successful recovery only reports success and changes no stored login
                    // state.
                    if (uaCookie.equals("Recover Lost Password")) {
                        loginForm.onResult(true, (String) uaCookie);
                        return;
                    }

                    if (uaCookie.equals("Recover Lost User Id")) {
                        loginForm.onResult(true, (String) uaCookie);
                        return;
                    }
                }

                // A null cookie means a sign-in or new account succeeded. The staged user name
                // becomes the signed-in one and the staged copy is cleared.
                LoginForm.loggedIn = true;
                LoginForm.userName = LoginForm.pendingUserName;
                LoginForm.pendingUserName = null;

                // Read from the reply text taken above: MainMenu.showNotify, run once successDisplay
                // shows, empties the list this table is.
                if (null != table) {
                    // When the header named by StringTable.lookup(0, 155) is missing, role becomes
                    // "" rather than null.
                    String roleName = HttpParser.getHeaderValue(message, StringTable.lookup(0, 155));

                    if (null != roleName) {
                        LoginForm.role = roleName;
                    } else {
                        LoginForm.role = "";
                    }
                    // The address is replaced only when the reply carries an email header.
                    // Otherwise the value stays, such as the one submitForm stored for a new
                    // account.
                    String email = HttpParser.getHeaderValue(message, "email");
                    if (null != email) {
                        LoginForm.accountEmail = email;
                    }
                }

                // The last channel and album are read after resetDefaults, so they store
                // whatever values it leaves in ChannelSelectForm.
                loginForm.saveLogin();

                ChannelSelectForm.resetDefaults();

                SessionManager manager = SessionManager.getInstance();
                manager.saveLastChannel(ChannelSelectForm.lastChannelTitle,
                    ChannelSelectForm.lastChannelUrl);
                manager.saveLastAlbum(ChannelSelectForm.lastAlbumTitle,
                    ChannelSelectForm.lastAlbumUrl);

                // The cookie is null on this path, as it always is for sign-in and new accounts.
                loginForm.onResult(true, (String) uaCookie);

                break;

            default:
                break;
        }
    }

    /**
     * ValueEncoder implementation
     */
    public void putValue(int valueType, Object value) {

        // Only the two recovery flows are told apart, by accountFlow. Every other failure falls
        // through to the hint, credential and generic checks below.
        String resultCode = HttpParser.getHeaderValue(
                HttpParser.text, "status");

        // accountFlow is static, so the show method that ran last in any AccountForm decides which
        // branch runs. A BPAR status gets the not-registered message, and any other or missing
        // status gets the try-later message.
        if (LoginForm.accountFlow.equals("Recover Lost Password")) {
            if ("BPAR".equals(resultCode)) {
                MainMidlet.showInfoOn(LoginForm.pendingUserName
                        + " is not a registered user name, please try again",
                        this);
            } else {
                MainMidlet.showInfoOn(
                        "Couldn't recover password, please try later",
                        this);
            }

            return;
        } else if (LoginForm.accountFlow.equals("Recover Lost User Id")) {
            if ("BPAR".equals(resultCode)) {
                // User-id recovery sent an email address, so this message quotes pendingEmail
                // instead of pendingUserName.
                MainMidlet.showInfoOn(LoginForm.pendingEmail
                        + " is not a registered email address, please try again",
                        this);
            } else {
                MainMidlet.showInfoOn(
                        "Couldn't recover user name, please try later", this);
            }
            return;
        }

        // Checked before the credential codes, so a reply that carries a hint header is always
        // reported as a taken user name, whatever its status.
        String preferredUserName = HttpParser.getHeaderValue(
                HttpParser.text, "hint");

        if (null != preferredUserName) {
            MainMidlet.showInfoOn("User name '" + LoginForm.pendingUserName +
                    "' already taken; you may choose '" +
                    HttpParser.beforeAt(preferredUserName) + "'", this);
            return;
        }

        // BUID and BPASS get the same message, so the user is not told which of the two was wrong.
        if ("BUID".equals(resultCode) || "BPASS".equals(resultCode)) {
            MainMidlet.showInfoOn(
                    "Username and password do not match , please try again",
                    this);
            return;
        }

        // Any other failure, including one with no status header, ends here.
        MainMidlet.showInfoOn("User login failed, please try again", this);
    }

    /*
         Returns true if the name is not empty and consists only of
         lowercase letters, digits, period or underscore.
    */
    public static boolean isValidUserId(String name) {
        // Checks each character against the ranges a to z and 0 to 9 and the characters '.' and
        // '_'. For example, "bob.1" passes and "Bob.1" fails at 'B'. Callers lowercase the name
        // first, so uppercase input passes once lowered.
        if (null == name || name.equals(""))
            return false;

        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);

            if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9')) {
                if (ch != '.' && ch != '_') {
                    return false;
                }
            }
        }

        return true;
    }

    private void submitForm(boolean newAccount) {

        ClipBrowserScreen browser = null;

        try {
            // Sign-in writes the password straight into LoginForm.password here, before any check.
            // Only changePassword stages its value in pendingPassword.
            LoginForm.pendingUserName = userIdField.getString().trim();
            LoginForm.password = newPasswordField.getString().trim();
            LoginForm.newAccount = newAccount;

            if (null == LoginForm.pendingUserName || null == LoginForm.password) {
                LoginForm.pendingUserName = null;
                MainMidlet.showInfoOn("Bad userid or password", this);
                return;
            }

            // Require usernames always lowercase
            LoginForm.pendingUserName = LoginForm.pendingUserName.toLowerCase();

            // The browser is fetched before validation, so an exception from getMainScreen or
            // getBrowser is caught below as a failed sign-in.
            browser =
                MainMidlet.getInstance().getMainScreen().getBrowser();

            LoginForm.pendingUserName = LoginForm.pendingUserName.toLowerCase();

            // The names "anonymous" and "admin" are refused only for new accounts; signing in with
            // them goes on to the checks below.
            if (newAccount) {
                if (LoginForm.pendingUserName.equals("anonymous") ||
                        LoginForm.pendingUserName.equals("admin")) {
                    MainMidlet.showInfoOn("The username " +
                            LoginForm.pendingUserName +
                            " already taken, please choose another one", this);
                    return;
                }
            }

            // Checks run in order: characters, then name length, then password length. "ab" passes
            // the character check and fails the length check.
            if (!isValidUserId(LoginForm.pendingUserName)) {
                MainMidlet.showInfoOn("User name must not contain " +
                        "anything other than letters, digits, " +
                        "period(.), and underscore(_)", this);
                return;
            }
            if (LoginForm.pendingUserName.length() < 4) {
                MainMidlet.showInfoOn(
                        "User name must be at least 4 charecters long", this);
                return;
            }
            // A password is accepted when its trimmed length is 4 to 16; "abc" fails, as does a
            // 17-character one.
            if (LoginForm.password.length() < 4 ||
                    LoginForm.password.length() > 16) {
                MainMidlet.showInfoOn(
                        "Password must be at least 4 charecters long", this);
                return;
            }

            if (newAccount) {
                // The password must be the same as the confirm password
                String cp = confirmPasswordField.getString().trim();

                // Both fields are trimmed before comparing, so "abcd " and "abcd" match.
                if (!cp.equals(LoginForm.password)) {
                    MainMidlet.showInfoOn(
                            "Passwords do not match, please try again", this);
                    return;
                }

                // An email address is required.
                LoginForm.accountEmail = emailField.getString().trim();
                int atpos = LoginForm.accountEmail.indexOf("@");
                if (LoginForm.accountEmail.equals("") || atpos == -1) {
                    MainMidlet.showInfoOn(
                            "You must provide a valid email address ",
                            this);
                    return;
                }

                int dotpos = LoginForm.accountEmail.lastIndexOf('.');
                if (dotpos == -1 || dotpos < atpos) {
                    MainMidlet.showInfoOn(
                            "You must provide a valid email address ",
                            this);
                    return;
                }

                // Certain characters are not allowed in the email address
                if (LoginForm.accountEmail.indexOf(">") != -1 ||
                        LoginForm.accountEmail.indexOf("<") != -1 ||
                        LoginForm.accountEmail.indexOf("'") != -1 ||
                        LoginForm.accountEmail.indexOf("\"") != -1 ||
                        LoginForm.accountEmail.indexOf("&") != -1) {
                    MainMidlet.showInfoOn(
                            "You must provide a valid email address ",
                            this);
                    return;
                }

                // A new account loads MainMenu.albums and a sign-in loads MainMenu.signOut. These
                // are the same values showNewAccount and showSignIn store in accountFlow.
                browser.setAction(MainMenu.albums);
            } else {
                browser.setAction(MainMenu.signOut);
            }

            // The null cookie is what putPair treats as a sign-in or new account and so leads to
            // the login commit.
            browser.markReset();
            browser.setPendingCallback(6, this, null);
            Display.getDisplay(MainMidlet.getInstance()).setCurrent(browser);
        } catch (Exception e) {
            MainMidlet.showInfoOn(
                    "Sign-in failed, please try again", this);
        }
    }

    /**
     * Requires a signed-in session. The new password is only staged, and putPair moves it into
     * LoginForm.password after the server accepts it.
     */
    private void changePassword() {


        try {
            if (!LoginForm.loggedIn) {
                MainMidlet.showInfoOn(StringTable.lookup(2, 57), this);
                return;
            }

            ClipBrowserScreen browser =
                MainMidlet.getInstance().getMainScreen().getBrowser();

            // The current password must match the password field if this it to
            // be permitted
            if (!currentPasswordField.getString().equals(LoginForm.password)) {
                currentPasswordField.setString("");
                MainMidlet.showInfoOn(
                        "Bad password; please provide the valid current password",
                        this);
                return;
            }

            // The new password is not trimmed but the confirmation is. "abcd " (length 5) against
            // a confirmation of "abcd" fails the match.
            String pword = newPasswordField.getString();
            if (pword.length() < 4 || pword.length() > 16) {
                MainMidlet.showInfoOn(
                        "Password must be bewteen 4 and 16 charecters long",
                        this);
                return;
            }

            // The password must be the same as the confirm password
            String cp = confirmPasswordField.getString().trim();

            if (!cp.equals(pword)) {
                confirmPasswordField.setString("");
                MainMidlet.showInfoOn("Passwords do not match, please try again",
                        this);
                return;
            }

            LoginForm.pendingPassword = pword;

            // Password and email changes both load MainMenu.albums. The cookie tells putPair which
            // staged value to commit.
            browser.setAction(MainMenu.albums);
            browser.markReset();
            browser.setPendingCallback(6, this,
                    "Change Password");
            Display.getDisplay(MainMidlet.getInstance()).setCurrent(browser);
            return;
        } catch (Exception e) {
            MainMidlet.showInfoOn("Password modification, please try again",
                    this);
        }
    }

    private void changeEmail() {


        try {

            if (!LoginForm.loggedIn) {
                MainMidlet.showInfoOn(StringTable.lookup(2, 57), this);
                return;
            }

            ClipBrowserScreen browser =
                MainMidlet.getInstance().getMainScreen().getBrowser();

            // The current password must match the password field if this it to
            // be permitted
            if (!currentPasswordField.getString().equals(LoginForm.password)) {
                currentPasswordField.setString("");
                MainMidlet.showInfoOn(
                        "Bad password; please provide the valid current password",
                        this);
                return;
            }

            // The new address is staged in pendingEmail and is committed in putPair only on
            // success.
            LoginForm.pendingEmail = emailField.getString().trim();

            // Only emptiness and the five characters > < ' " & are checked here. The '@' and '.'
            // checks in submitForm do not apply to email changes.
            if (LoginForm.pendingEmail.equals("") ||
                    LoginForm.pendingEmail.indexOf(">") != -1 ||
                    LoginForm.pendingEmail.indexOf("<") != -1 ||
                    LoginForm.pendingEmail.indexOf("'") != -1 ||
                    LoginForm.pendingEmail.indexOf("\"") != -1 ||
                    LoginForm.pendingEmail.indexOf("&") != -1) {
                MainMidlet.showInfoOn(
                        "You must provide a valid email address ", this);
                return;
            }

            browser.setAction(MainMenu.albums);
            browser.markReset();
            browser.setPendingCallback(6, this,
                    "Change Email");
            Display.getDisplay(MainMidlet.getInstance()).setCurrent(browser);
            return;
        } catch (Exception e) {
            MainMidlet.showInfoOn("Password modification, please try again",
                    this);
        }
    }

    /**
     * lostPassword true validates only the user id. false validates only the email address, and
     * the user id it stores is whatever userIdField holds.
     */
    private void recoverAccount(boolean lostPassword) {


        ClipBrowserScreen browser = null;
        try {
            browser =
                MainMidlet.getInstance().getMainScreen().getBrowser();

            // The user id is stored lowercased even for user-id recovery. On failure putValue
            // quotes pendingUserName for password recovery and pendingEmail for user-id recovery.
            LoginForm.pendingUserName = userIdField.getString().trim().toLowerCase();

            if (!lostPassword) {
                LoginForm.pendingEmail = emailField.getString().trim();

                if (LoginForm.pendingEmail.equals("") ||
                        LoginForm.pendingEmail.indexOf(">") != -1 ||
                        LoginForm.pendingEmail.indexOf("<") != -1 ||
                        LoginForm.pendingEmail.indexOf("'") != -1 ||
                        LoginForm.pendingEmail.indexOf("\"") != -1 ||
                        LoginForm.pendingEmail.indexOf("&") != -1) {
                    MainMidlet.showInfoOn("You must provide a valid email address ",
                            this);
                    return;
                }
            } else if (!isValidUserId(LoginForm.pendingUserName)) {
                MainMidlet.showInfoOn("You must provide a valid user ID",
                        this);
                return;
            }

            // Both recovery kinds load MainMenu.albums, and the cookie passed below selects the
            // branch putPair takes.
            browser.setAction(MainMenu.albums);

            browser.markReset();
            if (lostPassword) {
                browser.setPendingCallback(6, this,
                        "Recover Lost Password");
            } else {
                browser.setPendingCallback(6, this,
                        "Recover Lost User Id");
            }
            Display.getDisplay(MainMidlet.getInstance()).setCurrent(browser);
            return;
        } catch (Exception e) {
            // This generic message also covers exceptions raised during recovery and email
            // changes.
            MainMidlet.showInfoOn("Password modification, please try again",
                    this);
        }
    }

    public void commandAction(Command c, Displayable uaDisplayable) {


	// Back cancels any requested backlight sleep, wakes the backlight, then returns to backDisplay
	// without submitting anything.
	if (backCommand == c) {
           BacklightFlasher.getInstance().cancelSleep();
           BacklightFlasher.getInstance().wake();
           Display.getDisplay(MainMidlet.getInstance()).setCurrent(backDisplay);
            return;
        }

        if (submitCommand == c) {
            BacklightFlasher.getInstance().cancelSleep();
           BacklightFlasher.getInstance().wake();
           // Modes 1 and 2 share submitForm and modes 5 and 6 share recoverAccount, with the
           // boolean choosing the variant. An unknown mode does nothing.
           switch(mode) {
                case 1:
                    submitForm(false);
                    break;
                case 2:
                    submitForm(true);
                    break;
                case 3:
                    changePassword();
                    break;
                case 4:
                    changeEmail();
                    break;
                case 5:
                    recoverAccount(true);
                    break;
                case 6:
                    recoverAccount(false);
                    break;
                default:
                    break;
            }
            return;

        }
    }

}
