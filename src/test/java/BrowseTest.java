/*
 * Runs the app on an emulated phone against one stub server that the whole class shares. Before
 * each test the server is reset and seeded with three accounts, a video channel with two clips
 * that have no PIN and one with PIN 4321, and a photo channel holding one 40x30 JPEG. Tests reach
 * screens by choosing entries whose labels start with given prefixes, waiting up to 30 seconds for
 * each. They check results by the labels, titles and alert texts shown. Several tests switch users
 * by starting again from the home menu and signing in, then check what the other account sees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.server.StubServer;

/**
 * Browsing and clip jobs, each reached from the home menu, against the stub server seeded through
 * its own API (accounts, channels, clips as if uploaded).
 */
public class BrowseTest {
    /**
     * Static: one server, started once for the class, serves every test, and each test begins
     * after seed's reset and reseeding.
     */
    static StubServer server;
    /**
     * Channel ids answered by addChannel, kept for adding clips to those channels.
     */
    int trips, pics;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(Integer.getInteger("stub.port", 8081));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void seed() throws Exception {
        server.reset();
        server.addAccount("alice", "secret1", "alice@example.org", "user");
        server.addAccount("bobby", "secret2", "bobby@example.org", "user");
        server.addAccount("admin", "secret3", "admin@example.org", "admin");
        trips = server.addChannel("alice", "Trips", "video", null);
        server.addClip(trips, "Beach", "3gp", new byte[] {1, 2, 3, 4}, null);
        server.addClip(trips, "Funny cat", "3gp", new byte[] {5, 6, 7}, null);
        // Only Diary carries a PIN, the one the PIN test enters after first trying a wrong one.
        server.addClip(trips, "Diary", "3gp", new byte[] {8, 9}, "4321");
        pics = server.addChannel("alice", "Pics", "photo", null);
        // An all-black 40x30 image; the album test later checks its width on the thumbnail.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        server.addClip(pics, "Sunset", "jpg", jpg.toByteArray(), null);
    }

    static Phone home(String user, String password) {
        // Switching users within a test goes through here, starting again from the home menu.
        Phone p = Phone.home();
        p.signIn(user, password);
        return p;
    }

    /** The entry of the current list that starts with prefix (waits for it). */
    static String find(Phone p, String prefix) {
        // Polls every 50 ms for up to 30 seconds, because the list may not have its entries yet;
        // null labels are skipped.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (String l : Phone.labels(p.current())) {
                if (l != null && l.startsWith(prefix)) {
                    return l;
                }
            }
            Phone.sleep(50);
        }
        // The failure names the prefix and describes the screen last seen.
        throw new AssertionError("no entry " + prefix + " on " + Phone.describe(p.current()));
    }

    /** Selects the entries starting with these prefixes, one list after the other. */
    static void open(Phone p, String... path) {
        for (String s : path) {
            // Each selection waits for its own entry, so a path such as Trips and then a clip
            // works across screens that open one after another.
            p.select(find(p, s));
        }
    }

    static void ok(Phone p, String text) {
        p.waitFor(text);
        p.command("OK");
        // Waits at most 200 times 20 ms, four seconds, for the alert to go, then returns anyway.
        for (int i = 0; i < 200 && p.current() instanceof Alert; i++) {
            Phone.sleep(20);
        }
    }

    /** Opens a video clip's details from the home menu: watch videos, the channels section, Trips. */
    static void details(Phone p, String clip) {
        p.select("#2000");
        // Clip names are matched as prefixes, since a list label may carry more text after the
        // name.
        open(p, "#0138", "Trips", clip);
        p.waitFor("ClipDetailsForm");
    }

    static boolean has(Phone p, String prefix) {
        // Checks only once, without the waiting that find does.
        for (String l : Phone.labels(p.current())) {
            if (l != null && l.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void watchVideosAndViewAlbumsWithThumbnails() {
        Phone p = Phone.home();
        details(p, "Funny cat");
        assertTrue(has(p, "Owner: alice"));
        p.command("Back");
        p.waitFor("ClipBrowserScreen");
        p.command("Home");
        p.waitFor("MainMenu");
        p.select("#2001");
        open(p, "#0136", "Pics");
        find(p, "Sunset");
        // Reads the list's items field and each item's icon by reflection; the Sunset thumbnail
        // must keep the seeded image's width of 40.
        for (Object a : ((Vector) Phone.field(p.current(), "items")).toArray()) {
            if (((String) Phone.call(a, "getLabel")).startsWith("Sunset")) {
                assertEquals(40, ((Image) Phone.field(a, "icon")).getWidth());
            }
        }
    }

    @Test
    public void searchThenFilterTheResults() {
        Phone p = Phone.home();
        // #2019, the home menu's first entry, by the Select soft key
        p.command("Select");
        p.waitFor("Picker");
        // Item 1 of the picker form is the category choice; choosing Funny narrows the results to
        // Funny cat.
        ChoiceGroup category = (ChoiceGroup) ((Form) p.current()).get(1);
        for (int i = 0; i < category.size(); i++) {
            if (category.getString(i).equals("Funny")) {
                category.setSelectedIndex(i, true);
            }
        }
        p.command("Done");
        find(p, "Funny cat");
        assertFalse(has(p, "Beach"));
        // #1005 reopens the picker over the results; selecting index 1 of its first choice group
        // changes what is listed, so Sunset appears and Funny cat does not.
        p.command("#1005");
        p.waitFor("Picker");
        ((ChoiceGroup) ((Form) p.current()).get(0)).setSelectedIndex(1, true);
        p.command("Done");
        find(p, "Sunset");
        assertFalse(has(p, "Funny cat"));
    }

    @Test
    public void personalListsAskForSignInFirst() {
        Phone p = Phone.home();
        // Signed out, each personal list shows #2057 and then the login form; Back returns to the
        // home menu for the next one.
        for (String item : new String[] {"#2005", "#2006", "#2007"}) {
            p.select(item);
            ok(p, "#2057");
            p.waitFor("LoginForm");
            p.command("Back");
            p.waitFor("MainMenu");
        }
        // The Inbox under #2010 asks for sign-in in the same way.
        p.select("#2010");
        open(p, "Inbox");
        ok(p, "#2057");
        p.waitFor("LoginForm");

        // Once signed in as alice, #2007 lists both of her channels.
        p = home("alice", "secret1");
        p.select("#2007");
        find(p, "Trips");
        find(p, "Pics");
    }

    @Test
    public void privateClipAsksForItsPinAndRefusesAWrongOne() {
        Phone p = Phone.home();
        p.select("#2000");
        open(p, "#0138", "Trips", "Diary");
        // Diary asks for its PIN under #1089 before its details open.
        p.waitFor("#1089");
        p.type("1111");
        p.command("Done");
        // A wrong PIN ends at the clip list, so Diary is chosen again for the right PIN.
        ok(p, "Invalid Pin");
        p.waitFor("ClipBrowserScreen");
        open(p, "Diary");
        p.waitFor("#1089");
        p.type("4321");
        p.command("Done");
        p.waitFor("ClipDetailsForm");
        assertEquals("Diary", p.current().getTitle());
    }

    /** Details of a clip whose refreshed rating is a whole number, then of one with no rating at all. */
    @Test
    public void detailsShowAWholeRatingAndAClipWithNoRating() throws Exception {
        Phone p = Phone.home();
        details(p, "Funny cat");
        Form d = (Form) p.current();
        // Sets ratingOverride by reflection and rebuilds the form, so that a whole rating of 4 is
        // shown as Rating: 4 stars.
        java.lang.reflect.Field rating = d.getClass().getField("ratingOverride");
        rating.setAccessible(true);
        rating.set(d, "4");
        // Clears the form first, so the checks see only the rebuilt items.
        d.deleteAll();
        Phone.call(d, "buildDetails");
        assertTrue(has(p, "Rating: 4 stars"));
        // With the override cleared, the clip's entry text loses its rating attribute, so the
        // rebuilt details show no Rating line but still show the visibility.
        rating.set(d, null);
        // entries belongs to the form's item, and index picks this clip's entry in it.
        Vector entries = (Vector) Phone.field(Phone.field(d, "item"), "entries");
        int i = (Integer) Phone.field(d, "index");
        // The pattern removes a space, rating= and a quoted value, so for example ' rating="3"'
        // disappears from the entry.
        entries.set(i, ((String) entries.get(i)).replaceAll(" rating=\"[^\"]*\"", ""));
        d.deleteAll();
        Phone.call(d, "buildDetails");
        assertFalse(has(p, "Rating"));
        assertTrue(has(p, "Visibility: Public"));
    }

    /** The screen of the last fetch posts tasks, and its Stop and Back work when no fetch runs. */
    @Test
    public void fetchScreenPostsTasksAndStopsAndGoesBackWithNoFetch() throws Exception {
        Phone p = Phone.home();
        details(p, "Funny cat");
        // The fetch screen is read from the transfer field of SessionManager.instance;
        // DownloadTest.runsPosted checks that it posts tasks.
        Object wait = Phone.field(Phone.staticField("SessionManager", "instance"), "transfer");
        assertTrue(DownloadTest.runsPosted(wait));
        Phone.settle();
        // The fetch is stopped first, so Stop and Back act while no fetch is running.
        Phone.call(wait, "stopFetch");
        for (String label : new String[] {"Stop", "Back"}) {
            // Finds each command by its label and passes it to the screen's own listener; Back
            // ends at the clip browser.
            for (Object c : (Vector) Phone.call(wait, "getCommands")) {
                if (((Command) c).getLabel().equals(label)) {
                    ((CommandListener) wait).commandAction((Command) c, (Displayable) wait);
                }
            }
        }
        p.waitFor("ClipBrowserScreen");
    }

    @Test
    public void commentAndRateThenTheOtherAccountReadsThem() {
        Phone p = home("alice", "secret1");
        details(p, "Beach");
        // Done with an empty comment returns to the details with no alert, so the second try types
        // a comment.
        p.link("Post Comments");
        p.waitFor("#1010");
        p.command("Done");
        p.waitFor("ClipDetailsForm");
        p.link("Post Comments");
        p.waitFor("#1010");
        p.type("Nice waves");
        p.command("Done");
        ok(p, "#1037");
        p.waitFor("ClipDetailsForm");
        p.link("Rate");
        p.waitFor("#1011");
        // Choosing #1103 on the rating screen leads to Rating: 5 stars in the refreshed details.
        p.select("#1103");
        ok(p, "#1038");
        p.waitFor("ClipDetailsForm");
        assertTrue(has(p, "Rating: 5 stars"));

        // The second account sees the same rating and reads alice's comment, whose label joins the
        // name, #1055 and the text.
        p = home("bobby", "secret2");
        details(p, "Beach");
        assertTrue(has(p, "Rating: 5 stars"));
        p.link("Read Comments");
        find(p, "alice#1055Nice waves");
    }

    @Test
    public void addToFavoritesThenRemoveIt() {
        Phone p = home("alice", "secret1");
        details(p, "Beach");
        p.link("Add to Favorites");
        ok(p, "#1032");
        p.waitFor("ClipDetailsForm");
        p.command("Back");
        p.waitFor("ClipBrowserScreen");
        p.command("Home");
        p.waitFor("MainMenu");
        // Once added, Beach appears in the #2006 list; after Remove, that list no longer has it.
        p.select("#2006");
        open(p, "Beach");
        p.waitFor("ClipDetailsForm");
        p.link("Remove");
        ok(p, "#1035");
        p.waitFor("ClipBrowserScreen");
        assertFalse(has(p, "Beach"));
    }

    /** Shares Beach with the users named; answers the alert's text. */
    static void share(Phone p, String names) {
        details(p, "Beach");
        p.link("Share");
        p.waitFor("#1096");
        p.select("Add recipients");
        p.waitFor("Enter space separated user list");
        // All names go into one space-separated text; the caller then waits for the alert.
        p.type(names);
        p.command("Done");
    }

    @Test
    public void shareKeepsRecentRecipientsAndTheOtherAccountAcceptsAndBlocks() {
        Phone p = home("alice", "secret1");
        String names = "bobby";
        // Twenty extra accounts plus bobby make 21 recipients, one more than the recent list
        // keeps.
        for (int i = 1; i <= 20; i++) {
            server.addAccount("user" + i, "secret", "u@example.org", "user");
            names += " user" + i;
        }
        share(p, names);
        ok(p, "#1078bobby user1 ");
        String store = (String) Phone.staticField("RecentRecipientsForm", "recordStoreName");
        // The phone is closed before record 1 of the recent recipients store is read; it holds 20
        // of the 21 names, with user20 first.
        p.close();
        String[] recent = Phone.record(store, 1).trim().split(" ");
        assertEquals(20, recent.length);
        assertEquals("user20", recent[0]);

        p = home("bobby", "secret2");
        p.select("#2010");
        // The shared clip is in bobby's inbox under a label made of #1059, the sender, #1055 and
        // the clip name.
        open(p, "Inbox", "#1059alice#1055Beach");
        p.waitFor("ClipDetailsForm");
        p.link("Accept");
        ok(p, "#1034");
        p.command("Home");
        p.waitFor("MainMenu");
        p.command("Close");
        // After Accept, the clip shows in the #2005 list.
        p.select("#2005");
        open(p, "#1059alice#1055Beach");
        p.waitFor("ClipDetailsForm");

        // Sharing again lets bobby block alice; a third share is then answered with #1079 where
        // #1078 came before.
        p = home("alice", "secret1");
        share(p, "bobby");
        ok(p, "#1078bobby");
        p = home("bobby", "secret2");
        p.select("#2010");
        open(p, "Inbox", "#1059alice#1055Beach");
        p.waitFor("ClipDetailsForm");
        p.link("Block User");
        ok(p, "alice#1033");
        p = home("alice", "secret1");
        share(p, "bobby");
        ok(p, "#1079");
    }

    @Test
    public void ownerEditsAndDeletesOthersAreRefused() {
        server.addAccount("carol", "secret4", "carol@example.org", "power");
        Phone p = home("bobby", "secret2");
        details(p, "Beach");
        // A plain user sees neither Edit nor Delete on another user's clip; carol, with role
        // power, sees Edit but is refused with #1071.
        assertFalse(has(p, "Edit") || has(p, "Delete"));
        p = home("carol", "secret4");
        details(p, "Beach");
        p.link("Edit");
        ok(p, "#1071");

        p = home("alice", "secret1");
        details(p, "Beach");
        p.link("Edit");
        p.waitFor("EditChannelForm");
        ((ChoiceGroup) ((Form) p.current()).get(1)).setSelectedIndex(1, true);
        // Selecting index 1 of the second choice group requires a PIN, so Done without one is
        // refused; the retyped form sets the title Beach 2 and PIN 7777.
        p.command("Done");
        ok(p, "You must enter a PIN");
        p.type("Beach 2", "7777");
        p.command("Done");
        ok(p, "#1081");
        // The screen shown afterwards carries the new name.
        p.waitFor("Beach 2");
        // delete asks first; its tag is a table text that the handler compares with a literal (README)
        p.link("Delete");
        p.waitFor("#1074");
        // The confirmation offers exactly the two entries #1072 and #1073.
        assertEquals(Arrays.asList("#1072", "#1073"), Phone.labels(p.current()));
    }

    @Test
    public void adminFlagsAndFeaturesAndOthersSeeIt() {
        Phone p = home("admin", "secret3");
        details(p, "Beach");
        p.link("Hard Flag");
        // Hard Flag goes on Beach and Feature on Funny cat, each acknowledged by its own alert.
        ok(p, "#1114");
        open(p, "Funny cat");
        p.waitFor("ClipDetailsForm");
        p.link("Feature");
        ok(p, "Feat/unfeat requested");

        p = home("bobby", "secret2");
        p.select("#2000");
        // Under #0139 bobby finds Funny cat once it is featured.
        open(p, "#0139", "Funny cat");
        p.waitFor("ClipDetailsForm");
        p.command("Back");
        p.waitFor("ClipBrowserScreen");
        p.command("Home");
        p.waitFor("MainMenu");
        p.select("#2000");
        open(p, "#0138", "Trips", "Beach");
        // The flagged Beach shows an over 18 alert and then a question screen before its details.
        ok(p, "over 18");
        p.waitFor("Over 18?");
        p.select("Yes, I am over 18");
        p.waitFor("ClipDetailsForm");

        p = home("admin", "secret3");
        p.select("#2000");
        open(p, "#0139", "Funny cat");
        p.waitFor("ClipDetailsForm");
        p.link("Unfeature");
        ok(p, "Feat/unfeat requested");
        p.command("Home");
        p.waitFor("MainMenu");
        p.select("#2000");
        open(p, "#0138", "Trips", "Beach");
        ok(p, "over 18");
        p.select("Yes, I am over 18");
        p.waitFor("ClipDetailsForm");
        p.link("Unflag");
        ok(p, "#1114");

        p = home("bobby", "secret2");
        p.select("#2000");
        open(p, "#0139");
        // Waits up to 600 times 50 ms, 30 seconds, while #0138 or #1000 entries remain, then
        // expects an empty list once Funny cat is unfeatured.
        for (int i = 0; i < 600 && (has(p, "#0138") || has(p, "#1000")); i++) {
            Phone.sleep(50);
        }
        assertEquals("[]", Phone.labels(p.current()).toString());
        p.command("Home");
        p.waitFor("MainMenu");
        p.select("#2000");
        // Unflagged, Beach opens straight to its details with no age check.
        open(p, "#0138", "Trips", "Beach");
        p.waitFor("ClipDetailsForm");
    }
}
