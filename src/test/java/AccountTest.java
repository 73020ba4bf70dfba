import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stub.server.StubServer;

/** Account jobs from the home menu against the stub server: sign in, new account, password, email, recovery, log out. */
public class AccountTest {
    static final int PORT = Integer.getInteger("stub.port", 8081);
    StubServer server;
    Phone p;

    @Before
    public void up() throws Exception {
        server = StubServer.start(PORT);
        p = Phone.start(false);
        p.waitFor("EulaForm");
        p.command("Accept");
        p.waitFor("MainMenu");
    }

    @After
    public void down() {
        server.stop();
    }

    /** From the home menu: the settings menu, then its entry (#2013 sign in, #2082 the recovery entries). */
    void open(String entry) {
        p.waitFor("MainMenu");
        if (!Phone.labels(p.current()).contains(entry)) {
            p.select("#2009");
            p.waitFor("#2041");
        }
        p.select(entry);
        p.waitFor("LoginForm");
    }

    /** Picks an entry of the account screen, fills its form and submits it. */
    void submit(String action, String title, String... texts) {
        p.select(action);
        p.waitFor(title);
        p.type(texts);
        p.command("Submit");
    }

    /** Waits for the message and dismisses it. */
    void said(String text) {
        p.waitFor(text);
        p.command("OK");
    }

    void signIn(String user, String password) {
        open("#2013");
        submit("Login", "Log In", user, password);
        said(user + "#2051");
    }

    void logOut(String user) {
        open("#2013");
        p.select("Logout");
        said("#2053" + user + "#2052");
    }

    static Object stat(String cls, String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(cls).getField(name).get(null);
    }

    @Test
    public void explore() throws Exception {
        open("#2013");
        submit("Create New Account", "New Account", "alice", "secret1", "secret1", "alice@example.org");
        said("alice#2051");
        logOut("alice");
        signIn("alice", "secret1");
        open("#2082");
        submit("Change Password", "Modify Password", "secret1", "newpass", "newpass");
        said("#2077");
        logOut("alice");
        signIn("alice", "newpass");
    }
}
