/*
 * JUnit tests of the MIDlet's start-up through the Phone driver. A first start waits for EulaForm,
 * and Accept leads to MainMenu with the ten HOME labels in this order, one of which opens its next
 * screen. A later start after acceptance stays on MainMenu, and Reject leaves Phone.destroyed()
 * true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Start: the MIDlet starts from its JAD to the EULA gate, then to the home menu.
 */
public class StartTest {
    static final String[] HOME = {"#2019", "#2000", "#2001", "#2002", "#2003", "#2007", "#2005", "#2006", "#2010", "#2009"};

    @Test
    public void startsToTheHomeMenuBehindTheEula() {
        Phone phone = Phone.start(false);
        phone.waitFor("EulaForm");
        phone.command("Accept");
        phone.waitFor("MainMenu");
        assertEquals(Arrays.asList(HOME), Phone.labels(phone.current()));
        phone.select("#2009");
        phone.waitFor("#2041");
    }

    @Test
    public void acceptedEulaIsNotShownAgainAndRejectExits() {
        Phone phone = Phone.start(false);
        phone.waitFor("EulaForm");
        phone.command("Accept");
        phone.waitFor("MainMenu");
        phone = Phone.start(true);
        phone.waitFor("MainMenu");
        // The pause shows that MainMenu is still current half a second later, so no EULA form
        // replaced it.
        Phone.sleep(500);
        assertEquals("MainMenu", phone.current().getClass().getName());

        phone = Phone.start(false);
        phone.waitFor("EulaForm");
        phone.command("Reject");
        Phone.sleep(500);
        assertTrue(Phone.destroyed());
    }
}
