/*
 * Drives the MIDlet through the Phone helper to check the settings, about, upgrade, exit and admin
 * screens. The home and settings helpers either start fresh (accepting the EULA) or restart with
 * the previous start's record stores, so a value stored in one start can be checked in the next.
 * Phone keeps the refused request, JAD file and recorded platform requests in static fields, and
 * clear resets them after each test. Tests that need server replies start a StubServer and stop it
 * in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import stub.server.StubServer;

/**
 * Settings, information, upgrade and exit: the home menu's remaining jobs, through the real screens.
 */
public class SettingsTest {
    /**
     * Compared literally with the URLs Phone records from platformRequest; set as
     * Phone.refusedRequest, it makes that request throw.
     */
    static final String UPGRADE_URL = "http://127.0.0.1:8081/u/clips.jad";

    @After
    public void clear() {
        // Phone's fields are static and outlive each start, so a refused URL or swapped JAD would
        // otherwise leak into the next test.
        Phone.refusedRequest = null;
        Phone.jadFile = "target/clips.jad";
        Phone.platformRequests.clear();
    }

    static Phone home(boolean keepRecords) {
        // Phone.start(true) reuses the last start's record stores and presses nothing, while
        // Phone.home starts fresh and accepts the EULA; both paths then wait for MainMenu.
        Phone phone = keepRecords ? Phone.start(true) : Phone.home();
        phone.waitFor("MainMenu");
        return phone;
    }

    static Phone settings(boolean keepRecords) {
        Phone phone = home(keepRecords);
        // The settings menu is also a MainMenu screen, titled #2041, which is why later
        // waitFor("MainMenu") calls match it too.
        phone.select("#2009");
        phone.waitFor("#2041");
        return phone;
    }

    static void dismiss(Phone phone) {
        // Unlike Phone.dismiss, this neither waits for the alert nor for it to go, so callers
        // follow it with waitFor.
        phone.access().commandAction(Alert.DISMISS_COMMAND, phone.current());
    }

    static ChoiceGroup group(Phone phone, int i) {
        // Throws ClassCastException if the current screen is not a Form or item i is not a
        // ChoiceGroup.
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
        // Done keeps the three choices, so reopening Options shows them.
        phone.command("Done");
        phone.waitFor("MainMenu");
        phone.select("#2028");
        phone.waitFor("Options");
        assertEquals(1, group(phone, 0).getSelectedIndex());
        assertEquals(2, group(phone, 1).getSelectedIndex());
        assertEquals(0, group(phone, 2).getSelectedIndex());
        // Back drops the changes
        group(phone, 1).setSelectedIndex(0, true);
        // Index 0 was set on group 1 just before; the assertion below finding 2 shows Back kept
        // nothing.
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
        // Choice 1 is confirmed at once; choice 2 below instead asks for a restart.
        group(phone, 0).setSelectedIndex(1, true);
        phone.command("Submit");
        phone.waitFor("HTTP transport selected");

        // Kept record stores let the new start read the choice stored by the previous one.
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
        // After choosing 2, the next start shows choice 0, not 2.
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
        // Only the prefix is checked, since the figure depends on the running JVM.
        assertTrue(Phone.labels(phone.current()).get(0).startsWith("Total Memory: "));
    }

    @Test
    public void upgradeRequestsTheJadUrlAndReportsAFailure() {
        Phone phone = settings(false);
        phone.select("#2037");
        phone.waitFor("#2061");
        assertEquals(Arrays.asList("#2059", "#2060"), Phone.labels(phone.current()));
        // Phone records this URL and then throws ConnectionNotFoundException, so the MIDlet
        // reports the failure and stays alive.
        Phone.refusedRequest = UPGRADE_URL;
        phone.select("#2060");
        phone.waitFor("Upgrade failed!");
        assertFalse(Phone.destroyed());

        Phone.refusedRequest = null;
        Phone.jadFile = "target/clips.jad";
        dismiss(phone);
        phone.waitFor("MainMenu");
        phone.select("#2037");
        phone.waitFor("#2061");
        // #2059 goes back without a request: the assertion below finds just the refused URL and
        // the one from the second #2060.
        phone.select("#2059");
        phone.waitFor("MainMenu");
        phone.select("#2037");
        phone.waitFor("#2061");
        phone.select("#2060");
        // Gives the MIDlet time to destroy itself after the request.
        Phone.sleep(500);
        assertEquals(Arrays.asList(UPGRADE_URL, UPGRADE_URL), Phone.platformRequests);
        assertTrue(Phone.destroyed());
    }

    static Phone admin(StubServer server) {
        // Each call starts with fresh record stores, so the account is added and signed in again
        // every time.
        server.addAccount("admin", "secret", "admin@localhost", "admin");
        Phone phone = home(false);
        phone.signIn("admin", "secret");
        phone.select("#2009");
        phone.waitFor("#2041");
        return phone;
    }

    static StubServer server() throws Exception {
        // Same default port as UPGRADE_URL.
        return StubServer.start(Integer.getInteger("stub.port", 8081));
    }

    /** Picks an entry whose alert comes back to the settings menu; answers the alert's text. */
    static String alertOf(Phone phone, String entry) {
        phone.select(entry);
        // Matches the Alert class name whatever the alert's title.
        phone.waitFor("Alert");
        String text = ((Alert) phone.current()).getString();
        dismiss(phone);
        phone.waitFor("#2041");
        return text;
    }

    @Test
    public void adminExtendedMenuWantsThePinThenEachEntryWorks() throws Exception {
        StubServer server = server();
        try {
            Phone phone = admin(server);
            phone.select("Enable Extended Menu");
            phone.waitFor("Enter PIN");
            phone.type("1234");
            phone.command("Done");
            phone.waitFor("Bad PIN, try again");
            dismiss(phone);
            phone.waitFor("#2041");
            // A wrong PIN leaves the entry in the menu.
            assertTrue(Phone.labels(phone.current()).contains("Enable Extended Menu"));

            // The placeholder PIN can't be typed into the numeric box: the JAD's X-Menu opens the menu.
            String jad = new String(Files.readAllBytes(Paths.get(Phone.jadFile)), "UTF-8");
            // Written to a copy, so the shared JAD stays as it was; clear points Phone back at it
            // after the test.
            Files.write(Paths.get("target/clips-xmenu.jad"), (jad + "X-Menu: true\n").getBytes("UTF-8"));
            Phone.jadFile = "target/clips-xmenu.jad";
            server.reset();
            phone = admin(server);
            phone.select("Show Version Info");
            phone.waitFor("About");
            assertTrue(Phone.labels(phone.current()).contains("Midlet Version: 1.2.0 ua"));
            phone.command("Back");
            phone.waitFor("#2041");
            // signing in switched to HTTP (the socket URL carries no port): toggling flips it
            assertEquals("Tcp transport is in effect", alertOf(phone, "Toggle transport"));
            // Each toggle flips the transport, so two calls return both states in turn.
            assertEquals("Http transport is in effect", alertOf(phone, "Toggle transport"));
            assertEquals("Please restart the application for transport reconfiguration", alertOf(phone, "Configure Transport"));
            assertEquals("Cache cleared", alertOf(phone, "Clear Cache"));
            assertTrue(alertOf(phone, "Show Stats").startsWith("Free: "));
            phone.select("Device Properties");
            phone.waitFor("DeviceScreen");
            // labels joins an item's label and text, and this item has no label, hence the leading
            // null.
            assertTrue(Phone.labels(phone.current()).contains("nullmicroedition.platform: MicroEmulator-2.0\n"));
            phone.command("Back");
            phone.waitFor("#2041");
            phone.select("Set Master Server");
            phone.waitFor("Enter IP Address of Master");
            // The default master is the loopback address with the first port the stub server
            // reports.
            assertEquals("127.0.0.1:" + server.ports().get(0), ((TextBox) phone.current()).getString());
            phone.type("127.0.0.2:9");
            phone.command("Done");
            phone.waitFor("#2041");
            phone.select("Set Master Server");
            phone.waitFor("Enter IP Address of Master");
            // Reopening shows the typed address, so Done stored it.
            assertEquals("127.0.0.2:9", ((TextBox) phone.current()).getString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverOffersANewerVersionAndBlocksAClient() throws Exception {
        StubServer server = server();
        try {
            // A newer version on the server makes the MIDlet offer an upgrade before the list.
            StubServer.newestVersion = "9.9";
            Phone phone = home(false);
            phone.select("#2000");
            phone.waitFor("#11099.9#11101.2.0");
            dismiss(phone);
            phone.waitFor("#1024");
            assertEquals(Arrays.asList("#1022", "#1111"), Phone.labels(phone.current()));
            phone.select("#1111");
            phone.waitFor("#1112");
            // Choosing #1111 leads to another screen and does not end the MIDlet.
            assertFalse(Phone.destroyed());

            StubServer.newestVersion = null;
            // With this status the offered choices change to #1022 and #1023, and #1023 ends the
            // MIDlet.
            StubServer.clientStatus = "CBLK";
            phone = home(false);
            phone.select("#2000");
            phone.waitFor("#1025#1026");
            dismiss(phone);
            phone.waitFor("#1024");
            assertEquals(Arrays.asList("#1022", "#1023"), Phone.labels(phone.current()));
            phone.select("#1023");
            Phone.sleep(500);
            assertTrue(Phone.destroyed());
            // Leaving after the block makes no platformRequest, unlike the upgrade path.
            assertTrue(Phone.platformRequests.isEmpty());
        } finally {
            // Both fields are static on StubServer, so they are cleared even when an assertion
            // fails.
            StubServer.newestVersion = StubServer.clientStatus = null;
            server.stop();
        }
    }

    @Test
    public void exitAsksForConfirmation() {
        Phone phone = home(false);
        phone.command("Exit");
        phone.waitFor("#2063");
        // The same two entries as the upgrade list, in reverse order.
        assertEquals(Arrays.asList("#2060", "#2059"), Phone.labels(phone.current()));
        phone.command("Back");
        phone.waitFor("MainMenu");
    }
}
