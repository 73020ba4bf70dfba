import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * Settings, information, upgrade and exit: the home menu's remaining jobs, through the real screens.
 */
public class SettingsTest {
    static final String UPGRADE_URL = "http://127.0.0.1:8081/u/clips.jad";

    @After
    public void clear() {
        Phone.refusedRequest = null;
        Phone.platformRequests.clear();
    }

    static Phone home(boolean keepRecords) {
        Phone phone = Phone.start(keepRecords);
        if (!keepRecords) {
            phone.waitFor("EulaForm");
            phone.command("Accept");
        }
        phone.waitFor("MainMenu");
        return phone;
    }

    static Phone settings(boolean keepRecords) {
        Phone phone = home(keepRecords);
        phone.select("#2009");
        phone.waitFor("#2041");
        return phone;
    }

    static void dismiss(Phone phone) {
        phone.access().commandAction(Alert.DISMISS_COMMAND, phone.current());
    }

    static ChoiceGroup group(Phone phone, int i) {
        return (ChoiceGroup) ((Form) phone.current()).get(i);
    }

    @Test
    public void optionsAreKept() {
        Phone phone = settings(false);
        phone.select("#2028");
        phone.waitFor("Options");
        assertEquals(0, group(phone, 0).getSelectedIndex());
        group(phone, 0).setSelectedIndex(1, true);
        group(phone, 1).setSelectedIndex(2, true);
        group(phone, 2).setSelectedIndex(0, true);
        phone.command("Done");
        phone.waitFor("MainMenu");
        phone.select("#2028");
        phone.waitFor("Options");
        assertEquals(1, group(phone, 0).getSelectedIndex());
        assertEquals(2, group(phone, 1).getSelectedIndex());
        assertEquals(0, group(phone, 2).getSelectedIndex());
        // Back drops the changes
        group(phone, 1).setSelectedIndex(0, true);
        phone.command("Back");
        phone.waitFor("MainMenu");
        phone.select("#2028");
        phone.waitFor("Options");
        assertEquals(2, group(phone, 1).getSelectedIndex());
    }

    @Test
    public void transportIsStoredAndReadAtTheNextStart() {
        Phone phone = settings(false);
        phone.select("#2067");
        phone.waitFor("TransportForm");
        assertEquals(0, group(phone, 0).getSelectedIndex());
        group(phone, 0).setSelectedIndex(1, true);
        phone.command("Submit");
        phone.waitFor("HTTP transport selected");

        phone = settings(true);
        phone.select("#2067");
        phone.waitFor("TransportForm");
        assertEquals(1, group(phone, 0).getSelectedIndex());
        group(phone, 0).setSelectedIndex(2, true);
        phone.command("Submit");
        phone.waitFor("Please restart the application");

        phone = settings(true);
        phone.select("#2067");
        phone.waitFor("TransportForm");
        assertEquals(0, group(phone, 0).getSelectedIndex());
    }

    @Test
    public void aboutShowsTheVersionAndMemoryScreenTheMemory() {
        Phone phone = home(false);
        phone.command("#2038");
        phone.waitFor("About");
        assertTrue(Phone.labels(phone.current()).contains("Version: 1.10ua"));
        phone.command("Back");
        phone.waitFor("MainMenu");
        phone.select("#2009");
        phone.waitFor("#2041");
        phone.select("#2068");
        phone.waitFor("Memory");
        assertTrue(Phone.labels(phone.current()).get(0).startsWith("Total Memory: "));
    }

    @Test
    public void upgradeRequestsTheJadUrlAndReportsAFailure() {
        Phone phone = settings(false);
        phone.select("#2037");
        phone.waitFor("#2061");
        assertEquals(Arrays.asList("#2059", "#2060"), Phone.labels(phone.current()));
        Phone.refusedRequest = UPGRADE_URL;
        phone.select("#2060");
        phone.waitFor("Upgrade failed!");
        assertFalse(Phone.destroyed());

        Phone.refusedRequest = null;
        dismiss(phone);
        phone.waitFor("MainMenu");
        phone.select("#2037");
        phone.waitFor("#2061");
        phone.select("#2059");
        phone.waitFor("MainMenu");
        phone.select("#2037");
        phone.waitFor("#2061");
        phone.select("#2060");
        Phone.sleep(500);
        assertEquals(Arrays.asList(UPGRADE_URL, UPGRADE_URL), Phone.platformRequests);
        assertTrue(Phone.destroyed());
    }

    @Test
    public void exitAsksForConfirmation() {
        Phone phone = home(false);
        phone.command("Exit");
        phone.waitFor("#2063");
        assertEquals(Arrays.asList("#2060", "#2059"), Phone.labels(phone.current()));
    }
}
