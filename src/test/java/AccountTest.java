/*
 * Drives the app on an emulated phone through its account screens against a stub server started
 * fresh for each test: each test opens a menu entry, fills a form, submits it and checks the alert
 * text that comes back. The helpers build on each other: open reaches the submenu when the entry
 * isn't shown, submit picks an action and fills its form, and said waits for an alert and for it
 * to go away. Tests must wait for each screen before acting on it. Some tests also read or set the
 * app's static fields by reflection through the emulator's class loader.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stub.server.StubServer;

/** Account jobs from the home menu against the stub server: sign in, new account, password, email, recovery, log out. */
public class AccountTest {
    /**
     * Port from the system property stub.port, or 8081 when it is unset.
     */
    static final int PORT = Integer.getInteger("stub.port", 8081);
    StubServer server;
    Phone p;

    /** Starts the stub server; a port just closed may take a moment to be free again. */
    static StubServer start() throws Exception {
        // Makes 51 attempts with 100 ms pauses between them, about five seconds in all, before
        // rethrowing the BindException; other exceptions pass straight out.
        for (int i = 0; ; i++) {
            try {
                return StubServer.start(PORT);
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Phone.sleep(100);
            }
        }
    }

    @Before
    public void up() throws Exception {
        // A new server per test keeps accounts added in one test out of the next.
        server = start();
        p = Phone.home();
    }

    @After
    public void down() {
        // Stopping frees the port for the next test's start, which retries while the port is still
        // bound.
        server.stop();
    }

    /** From the home menu: the settings menu, then its entry (#2013 sign in, #2082 the recovery entries). */
    void open(String entry) {
        // With no message to dismiss, the entry has to lead to the login form; waiting for it
        // keeps the next step from acting on the menu.
        open(entry, null);
        p.waitFor("LoginForm");
    }

    /** Opens the entry and waits for the message (dismissing it). */
    void open(String entry, String message) {
        p.waitFor("MainMenu");
        // When the entry isn't on the current screen, #2009 opens the submenu that holds it, and
        // #2041 is awaited before going on.
        if (!Phone.labels(p.current()).contains(entry)) {
            p.select("#2009");
            p.waitFor("#2041");
        }
        // Pauses 200 ms before selecting, giving the newly shown screen time before input.
        Phone.sleep(200);
        p.select(entry);
        if (message != null) {
            said(message);
        }
    }

    /** Picks an entry of the account screen, fills its form and submits it. */
    void submit(String action, String title, String... texts) {
        Phone.sleep(200);
        p.select(action);
        p.waitFor(title);
        p.type(texts);
        p.command("Submit");
    }

    /** Waits for the message and dismisses it. */
    void said(String text) {
        // Keeps the alert object itself, so the loop below can tell when that alert has been
        // replaced on screen.
        Object alert = p.waitFor(text);
        p.command("OK");
        while (p.current() == alert) {
            Phone.sleep(20);
        }
        // A further pause so the screen behind the alert is showing before the next step.
        Phone.sleep(200);
    }

    void signIn(String user, String password) {
        open("#2013");
        submit("Login", "Log In", user, password);
        // A successful sign-in ends in an alert made of the user name followed by #2051.
        said(user + "#2051");
    }

    void logOut(String user) {
        open("#2013");
        p.select("Logout");
        // The log-out alert carries the user name between #2053 and #2052.
        said("#2053" + user + "#2052");
    }

    static Object stat(String cls, String name) throws Exception {
        // Loads the class through the running MIDlet's class loader, so the value read is the
        // app's copy of the static field and not one loaded by the test's own loader.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(cls).getField(name).get(null);
    }

    @Test
    public void signInRefusesBadInputAndAWrongPasswordThenTakesRoleAndDeviceId() throws Exception {
        server.addAccount("bobby", "pass1234", "bob@example.org", "power");
        open("#2013");
        submit("Login", "Log In", "bob-1", "pass1234");
        said("User name must not contain anything other than letters, digits, period(.), and underscore(_)");
        // Each refused submit leaves the form showing, so the next attempt types straight into it
        // without reopening.
        p.type("bob", "pass1234");
        p.command("Submit");
        said("User name must be at least 4 charecters long");
        p.type("bobby", "abc");
        p.command("Submit");
        said("Password must be at least 4 charecters long");
        // Bobby is tried against the account bobby; the later success with Bobby, answered as
        // bobby#2051, shows that the name is matched without regard to case.
        p.type("Bobby", "wrong99");
        p.command("Submit");
        said("Username and password do not match , please try again");
        assertEquals(false, stat("LoginForm", "loggedIn"));
        p.type("Bobby", "pass1234");
        p.command("Submit");
        said("bobby#2051");
        assertEquals("power", stat("LoginForm", "role"));
        assertEquals("bob@example.org", stat("LoginForm", "accountEmail"));
        assertFalse("".equals(stat("SessionManager", "userId")));
    }

    @Test
    public void newAccountRefusesTakenReservedMismatchedAndBadEmail() throws Exception {
        server.addAccount("carol", "pass1234", "carol@example.org", "user");
        open("#2013");
        // Admin comes back lowercased in the message, so the reserved name is matched without
        // regard to case.
        submit("Create New Account", "New Account", "Admin", "pass1234", "pass1234", "a@example.org");
        said("The username admin already taken, please choose another one");
        p.type("carol", "pass1234", "pass1234", "c@example.org");
        p.command("Submit");
        // A taken name is answered with a suggestion that has a digit appended, here carol1.
        said("User name 'carol' already taken; you may choose 'carol1'");
        p.type("carol1", "pass1234", "pass4321", "c@example.org");
        p.command("Submit");
        said("Passwords do not match, please try again");
        p.type("carol1", "pass1234", "pass1234", "c.x@example");
        p.command("Submit");
        said("You must provide a valid email address ");
        p.type("carol1", "pass1234", "pass1234", "c@example.org");
        p.command("Submit");
        said("carol1#2051");
        // userName holds the new account's name once creating it has signed it in.
        assertEquals("carol1", stat("LoginForm", "userName"));
    }

    @Test
    public void newUserSignsOutInChangesPasswordAndSignsInWithIt() throws Exception {
        open("#2013");
        submit("Create New Account", "New Account", "alice", "secret1", "secret1", "alice@example.org");
        said("alice#2051");
        logOut("alice");
        signIn("alice", "secret1");
        open("#2082");
        // The first field is the current password; secret0 is deliberately wrong.
        submit("Change Password", "Modify Password", "secret0", "newpass", "newpass");
        said("Bad password; please provide the valid current password");
        p.type("secret1", "newpass", "newpass2");
        p.command("Submit");
        said("Passwords do not match, please try again");
        p.type("secret1", "newpass", "newpass");
        p.command("Submit");
        said("#2077");
        logOut("alice");
        open("#2013");
        submit("Login", "Log In", "alice", "secret1");
        // After the change the old password no longer signs in.
        said("Username and password do not match , please try again");
        // Two Backs lead from the Log In form past the login form, to the home menu that signIn's
        // open waits for.
        p.command("Back");
        p.waitFor("LoginForm");
        p.command("Back");
        signIn("alice", "newpass");
    }

    @Test
    public void changedEmailAndLostPasswordAndUserIdAreAnsweredFromTheServersAccounts() throws Exception {
        server.addAccount("dave", "pass1234", "dave@example.org", "user");
        open("#2082");
        p.select("Change Email");
        // Without a signed-in user, Change Email answers with #1115 and not a form.
        said("#1115");
        // Recovery runs while signed out; dave! fails the user id check.
        submit("Recover Lost Password", "Recover Password", "dave!");
        said("You must provide a valid user ID");
        p.type("zed1");
        p.command("Submit");
        said("zed1 is not a registered user name, please try again");
        p.type("dave");
        p.command("Submit");
        said("#2080");
        signIn("dave", "pass1234");
        open("#2082");
        submit("Change Email", "Modify Email", "pass1234", "d2@example.org");
        said("#2076");
        open("#2082");
        submit("Recover Lost User Id", "Recover User Name", "dave@example.org");
        // After the change, the old address no longer finds the account.
        said("dave@example.org is not a registered email address, please try again");
        p.type("d2@example.org");
        p.command("Submit");
        said("#2081");
    }

    @Test
    public void afterLogOutAndAServerRestartTheClientSignsInAgain() throws Exception {
        server.addAccount("erin", "pass1234", "erin@example.org", "user");
        signIn("erin", "pass1234");
        logOut("erin");
        open("#2082");
        p.select("Change Password");
        // After logging out, Change Password is refused with #1115 as well.
        said("#1115");
        p.command("Back");
        signIn("erin", "pass1234");
        // the new server knows the account but not the session: it answers KXPR, and the client
        // signs in again with the saved login before it repeats the request
        server.stop();
        server = start();
        // The restarted server starts without accounts, so the account is added again with the
        // password the client saved.
        server.addAccount("erin", "pass1234", "erin@example.org", "user");
        open("#2082");
        submit("Change Email", "Modify Email", "pass1234", "e2@example.org");
        said("#2076");
        open("#2082");
        submit("Recover Lost User Id", "Recover User Name", "e2@example.org");
        said("#2081");
    }

    /** The open form gets a failed reply that carries no status header. */
    void failedWithNoStatus() throws Exception {
        // Empties HttpParser.text in the app's loader, so the reply has no text and therefore no
        // status header to read.
        MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("HttpParser").getField("text").set(null, "");
        // putValue is looked up on whatever form is current, so the caller must first wait for
        // that form.
        java.lang.reflect.Method putValue = p.current().getClass().getMethod("putValue", int.class, Object.class);
        putValue.setAccessible(true);
        putValue.invoke(p.current(), 6, null);
    }

    @Test
    public void aFailedRecoveryOrSignInWithNoStatusHeaderSaysSo() throws Exception {
        open("#2082");
        p.select("Recover Lost Password");
        p.waitFor("Recover Password");
        failedWithNoStatus();
        // With no status, the recovery form shows its own generic failure text.
        said("Couldn't recover password, please try later");
        p.command("Back");
        p.waitFor("LoginForm");
        p.command("Back");
        open("#2013");
        p.select("Login");
        p.waitFor("Log In");
        failedWithNoStatus();
        said("User login failed, please try again");
    }

    @Test
    public void handshakeFailsOnAWrongEchoedChallengeAndOnAChallengeWhoseKeyIsNotFound() {
        try {
            // The flags are static on the server class and outlive any server, so the finally
            // below resets both whatever fails.
            StubServer.wrongEcho = true;
            // Either broken handshake ends in the alert #0106 when the sign-in entry is opened.
            open("#2013", "#0106");
            StubServer.wrongEcho = false;
            // the server can't read the challenge: it answers the clear status FATL
            StubServer.lostKey = true;
            open("#2013", "#0106");
        } finally {
            StubServer.wrongEcho = StubServer.lostKey = false;
        }
        // With both flags off the handshake succeeds again, and the login form offers Login.
        open("#2013");
        assertTrue(Phone.labels(p.current()).contains("Login"));
    }
}
