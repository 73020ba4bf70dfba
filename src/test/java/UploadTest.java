/*
 * JUnit tests that drive the MIDlet through Phone from a camera capture or a picked file to a
 * finished upload or message, then read the server's records by reflection to compare bytes, pins
 * and inbox titles. One StubServer runs for the whole class on a free port, behind a loopback
 * proxy on the stub port that relays each connection through two pump threads. The static sent,
 * cutAt and holdAt fields are shared by the test thread and the upstream pumps: a test zeroes sent
 * and sets a limit just before its upload, and reset turns both limits off before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.server.StubServer;

/**
 * Capture and upload (issue 7): photos, videos and files from the home menu reach the stub server.
 */
public class UploadTest {
    static StubServer server;
    /** Upstream bytes the proxy passed since reset; past cutAt it drops that connection once, past holdAt it waits. */
    static volatile long sent, cutAt, holdAt;
    /**
     * Bound on loopback at the stub.port property (8081 by default), the same value given to
     * StubServer.namedPort, so connections to that port pass through pump.
     */
    static ServerSocket proxy;

    /** The server on a free port, behind a proxy on the stub port that can cut or hold an upload. */
    @BeforeClass
    public static void startServer() throws Exception {
        // a phone's network does not resend a POST whose connection dropped
        System.setProperty("sun.net.http.retryPost", "false");
        server = StubServer.start(0);
        StubServer.namedPort = Integer.getInteger("stub.port", 8081);
        proxy = new ServerSocket(Integer.getInteger("stub.port", 8081), 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            public void run() {
                try {
                    // Runs until stopServer closes proxy; accept then throws IOException, which
                    // ends this thread.
                    while (true) {
                        final Socket client = proxy.accept();
                        // Each client gets its own server connection and two pumps: replies flow
                        // back uncounted, and requests flow up through the sent, cutAt and holdAt
                        // checks.
                        final Socket up = new Socket(InetAddress.getLoopbackAddress(), server.ports().get(0));
                        daemon(new Runnable() {
                            public void run() {
                                pump(up, client, false);
                            }
                        });
                        daemon(new Runnable() {
                            public void run() {
                                pump(client, up, true);
                            }
                        });
                    }
                } catch (IOException e) {
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Copies until end of stream, an IOException or a cut, then closes both sockets, so the
     * opposite pump's blocked read ends too.
     */
    static void pump(Socket from, Socket to, boolean upstream) {
        byte[] buf = new byte[4096];
        try {
            // The write sits in the update clause, so a break skips it and the read that crossed
            // cutAt is never forwarded.
            for (int r; (r = from.getInputStream().read(buf)) > 0; to.getOutputStream().write(buf, 0, r)) {
                // The hold is checked before the new read is counted: the read that first takes
                // sent past holdAt is still written, and the next one waits here until holdAt is
                // raised.
                while (upstream && sent > holdAt) {
                    Phone.sleep(20);
                }
                // For example, with cutAt 3000, sent at 2000 and a read of 1500, sent becomes 3500
                // and the connection drops. cutAt goes to Long.MAX_VALUE, so only one cut happens,
                // and tests assert that value to prove it did.
                if (upstream && (sent += r) > cutAt) {
                    cutAt = Long.MAX_VALUE;
                    break;
                }
            }
        } catch (IOException e) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
        }
    }

    @AfterClass
    public static void stopServer() throws IOException {
        proxy.close();
        server.stop();
    }

    @Before
    public void reset() {
        // The server is cleared to the alice account alone, with cut and hold off. sent is not
        // cleared here, so a test that measures it zeroes it itself just before the upload.
        server.reset();
        server.addAccount("alice", "secret1", "alice@mail.org", "user");
        cutAt = holdAt = Long.MAX_VALUE;
    }

    /** Signs in through the settings menu and comes back to the home menu. */
    static Phone signedIn() {
        return signedIn("alice", "secret1");
    }

    static Phone signedIn(String user, String password) {
        Phone phone = Phone.home();
        phone.signIn(user, password);
        return phone;
    }

    /** Selects the browser's entry that holds this text, once the list shows it. */
    static void pick(Phone phone, String start) {
        // Polls for about 30 seconds (600 tries, 50 ms apart). Only a Canvas screen counts, and
        // the whole matching label is selected.
        for (int n = 0; n < 600; n++, Phone.sleep(50)) {
            for (String label : Phone.labels(phone.current())) {
                if (phone.current() instanceof javax.microedition.lcdui.Canvas && label.contains(start)) {
                    phone.select(label);
                    return;
                }
            }
        }
        throw new AssertionError("no entry " + start + " on " + Phone.describe(phone.current()));
    }

    /** The clips the server holds under the channel or album with this title: title to bytes. */
    static Object clip(String channel, String title) {
        // Each item's channel field is a key into the same items map, giving the channel or album
        // record whose title must match. The matching record itself is returned, or null.
        Map<?, ?> items = (Map<?, ?>) Phone.field(Phone.field(server, "store"), "items");
        for (Object it : items.values()) {
            Object c = items.get(Phone.field(it, "channel"));
            if (title.equals(Phone.field(it, "title")) && c != null && channel.equals(Phone.field(c, "title"))) {
                return it;
            }
        }
        return null;
    }

    @Test
    public void photoGoesToAnExistingAlbum() {
        Phone phone = signedIn();
        phone.select("#2002");
        phone.waitFor("#2040");
        phone.select("#2011");
        phone.waitFor("AppState");
        phone.command("Capture");
        phone.waitFor("Details");
        // The captured bytes are read from the details screen before submitting, to compare with
        // what the server stores.
        byte[] photo = (byte[]) Phone.field(Phone.field(phone.current(), "resultListener"), "data");
        phone.command("Submit");
        phone.dismiss("Title must be provided");
        phone.type("Beach", "sunny");
        phone.command("Submit");
        phone.waitFor("Select Album");
        phone.select("Select Album to Upload");
        // The trailing comma narrows the match to a label where the album name is followed by a
        // comma.
        pick(phone, "alice's Photos,");
        phone.waitFor("Upload completed");
        assertArrayEquals(photo, (byte[]) Phone.field(clip("alice's Photos", "Beach"), "data"));
    }

    /** A noisy JPEG of a few hundred KB: several upload chunks. */
    static byte[] jpeg(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Random pixels from a fixed seed resist JPEG compression, so 800 by 600 comes out above 2
        // * 102400 bytes, as the PIN test asserts.
        Random random = new Random(7);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    @Test
    public void videoGoesToANewChannelAfterTheRefusals() {
        Phone phone = signedIn();
        byte[] video = recordToNewChannel(phone);
        // The same Form stays current through both refusals, so its choice group at index 1 is
        // changed in place between submits: option 1 draws the pin refusal, and option 0 goes
        // through.
        Form form = (Form) phone.current();
        phone.command("Submit");
        phone.dismiss("You must enter a name");
        phone.type("Trips");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        phone.command("Submit");
        phone.dismiss("You must enter a pin");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        phone.command("Submit");
        phone.waitFor("Upload completed");
        assertArrayEquals(video, (byte[]) Phone.field(clip("Trips", "Ride"), "data"));
        phone.command("Back");
        // A second clip aimed at a new channel named Trips is refused, because that name now
        // exists.
        recordToNewChannel(phone);
        phone.type("Trips");
        phone.command("Submit");
        // the answer's alert stays until it is dismissed, back on the form
        phone.dismiss("Channel/Album already exists");
        phone.waitFor("CreateChannelForm");
    }

    @Test
    public void aRecordedClipGoesInChunksOfTheSetSizeAndResumesAfterACut() throws Exception {
        Phone phone = signedIn();
        byte[] video = record(phone, 2500);
        // a packet size of 5000 or more that is no multiple of the 5120-byte reads; two chunks
        DownloadTest.statics("SessionManager", "transferLimit", 6000);
        assertTrue(video.length > 6000);
        // Zeroed just before the upload, so cutAt 3000 counts only this upload's request bytes,
        // headers included.
        sent = 0;
        cutAt = 3000;
        phone.select("Upload to alice's Videos");
        phone.waitFor("Upload completed");
        // cutAt back at Long.MAX_VALUE shows the cut happened, and the equal bytes show the upload
        // still completed.
        assertEquals(Long.MAX_VALUE, cutAt);
        assertArrayEquals(video, (byte[]) Phone.field(clip("alice's Videos", "Ride"), "data"));
        assertTrue(DownloadTest.runsPosted(Phone.staticField("UploadForm", "instance")));
    }

    /** Records a clip from the camera menu, titles it and opens the new-channel form. */
    static byte[] recordToNewChannel(Phone phone) {
        byte[] video = record(phone, 1000);
        phone.select("Create New Channel");
        phone.waitFor("New Channel");
        return video;
    }

    /** Records a clip of the given length from the camera menu and titles it, up to the channel choice. */
    static byte[] record(Phone phone, int millis) {
        if (!phone.waitFor("MainMenu").getTitle().equals("#2040")) {
            phone.select("#2002");
            phone.waitFor("#2040");
        }
        phone.select("#2012");
        phone.waitFor("AppState");
        phone.command("Record");
        // The wait between Record and Stop sets how long the clip runs.
        Phone.sleep(millis);
        phone.command("Stop");
        phone.waitFor("Details");
        byte[] video = (byte[]) Phone.field(Phone.field(phone.current(), "resultListener"), "data");
        phone.type("Ride");
        phone.command("Submit");
        phone.waitFor("Select Channel");
        return video;
    }

    /**
     * Puts a file in the emulator's root1 folder, picks it from the home menu's upload (signing in
     * when it asks) and gives it a title.
     */
    static Phone pickFile(byte[] file, String title) throws Exception {
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
        root.mkdirs();
        Files.write(new File(root, "upload-test.jpg").toPath(), file);
        Phone phone = Phone.home();
        phone.select("#2003");
        // Without a session the upload starts with an alert and a Login entry. After Submit and a
        // second alert, the Settings screen lists root1/ to browse.
        phone.dismiss("#2057");
        phone.select("Login");
        phone.waitFor("Log In");
        phone.type("alice", "secret1");
        phone.command("Submit");
        phone.dismiss("alice#1067");
        phone.waitFor("Settings");
        phone.select("root1/");
        phone.select("upload-test.jpg");
        phone.waitFor("Details");
        phone.type(title);
        return phone;
    }

    @Test
    public void privatePickedFileGoesToTheAlbumWithItsPin() throws Exception {
        byte[] file = jpeg(800, 600);
        assertTrue(file.length > 2 * 102400);
        Phone phone = pickFile(file, "Garden");
        ((ChoiceGroup) ((Form) phone.current()).get(3)).setSelectedIndex(2, true);
        phone.command("Submit");
        phone.dismiss("You must provide a PIN");
        phone.type("Garden", "", "1234");
        phone.command("Submit");
        phone.waitFor("Select Album");
        phone.select("Upload to alice's Photos");
        phone.waitFor("Upload completed");
        Object clip = clip("alice's Photos", "Garden");
        assertArrayEquals(file, (byte[]) Phone.field(clip, "data"));
        assertEquals("1234", Phone.field(clip, "pin"));
    }

    @Test
    public void uploadCutOffMidwayResumesFromTheServersOffset() throws Exception {
        byte[] file = jpeg(800, 600);
        Phone phone = pickFile(file, "Pond");
        phone.command("Submit");
        phone.waitFor("Select Album");
        sent = 0;
        // The cut falls partway through the file. For a 300000-byte file, for example, the bound
        // asserted below is 408800, while resending all of it after the cut would pass 460000.
        cutAt = 160000;
        phone.select("Upload to alice's Photos");
        phone.waitFor("Upload completed");
        assertArrayEquals(file, (byte[]) Phone.field(clip("alice's Photos", "Pond"), "data"));
        // the second chunk was cut off: it is sent again from the server's offset, not the whole file
        assertEquals(Long.MAX_VALUE, cutAt);
        assertTrue(sent < 160000 + file.length - 51200);
    }

    @Test
    public void cancellingAsksFirstThenStops() throws Exception {
        Phone phone = pickFile(jpeg(800, 600), "Lake");
        phone.command("Submit");
        phone.waitFor("Select Album");
        sent = 0;
        // The upstream pump stalls once sent passes 150000, keeping the upload open while the
        // cancel prompt is answered.
        holdAt = 150000;
        phone.select("Upload to alice's Photos");
        phone.waitFor("UploadForm");
        // Waits up to 60 s for the hold to take effect, so Back is pressed while the upload is
        // still open.
        for (long end = System.currentTimeMillis() + 60000; sent <= holdAt; Phone.sleep(20)) {
            assertTrue("the upload never reached the hold", System.currentTimeMillis() < end);
        }
        phone.command("Back");
        phone.waitFor("Cancel upload?");
        // The first answer keeps the upload and returns to UploadForm. The second, after another
        // Back, ends it and leads to Settings, where the server keeps the partial clip with
        // complete false.
        phone.select("#2059");
        phone.waitFor("UploadForm");
        phone.command("Back");
        phone.waitFor("Cancel upload?");
        phone.select("#2060");
        phone.waitFor("Settings");
        holdAt = Long.MAX_VALUE;
        // Once the hold is lifted, the stalled read may still be forwarded, so sent is sampled
        // only after 2 s and must then stay the same for 2 s more.
        Phone.sleep(2000);
        long stopped = sent;
        Phone.sleep(2000);
        assertEquals(stopped, sent);
        assertEquals(false, Phone.field(clip("alice's Photos", "Lake"), "complete"));
    }

    /** The titles of the clips in a user's inbox on the server. */
    static List<Object> inbox(String user) {
        Object store = Phone.field(server, "store");
        Map<?, ?> items = (Map<?, ?>) Phone.field(store, "items");
        List<Object> titles = new ArrayList<Object>();
        // Each account record holds an inbox list whose entries name an item key, and the titles
        // come back in inbox order.
        for (Object rec : (List<?>) Phone.field(((Map<?, ?>) Phone.field(store, "accounts")).get(user), "inbox")) {
            titles.add(Phone.field(items.get(Phone.field(rec, "item")), "title"));
        }
        return titles;
    }

    /** Records a clip (or takes a photo), titles it, uploads it to the default target and sends it (to the preset user if null). */
    static void captureAndSend(Phone phone, boolean video, String title, String to, String inboxOf, int count) {
        phone.waitFor("AppState");
        if (video) {
            phone.command("Record");
            Phone.sleep(500);
            phone.command("Stop");
        } else {
            phone.command("Capture");
        }
        phone.waitFor("Details");
        phone.type(title);
        phone.command("Submit");
        phone.waitFor("Select ");
        pick(phone, "Upload to ");
        phone.select("Add recipients");
        phone.waitFor("Enter space separated user list");
        // With to null, the recipient field is left as the screen filled it, as replies do.
        if (to != null) {
            phone.type(to);
        }
        phone.command("Done");
        // Polls for about 15 s (300 tries, 50 ms apart) until inboxOf holds count messages. count
        // is the inbox size expected after this send, so the newest title sits at count - 1.
        for (int n = 0; n < 300 && inbox(inboxOf).size() < count; n++) {
            Phone.sleep(50);
        }
        assertEquals(title, inbox(inboxOf).get(count - 1));
    }

    @Test
    public void messagesAndRepliesReachTheirUsers() {
        server.addAccount("bobby", "secret2", "bob@mail.org", "user");
        Phone phone = signedIn();
        phone.select("#2010");
        phone.select("Send Photo Message");
        captureAndSend(phone, false, "Hello", "bobby", "bobby", 1);
        // the share leaves the browser behind: a new start goes on from the home menu
        phone = signedIn();
        phone.select("#2010");
        phone.select("Send Video Message");
        captureAndSend(phone, true, "Clip for bob", "bobby", "bobby", 2);

        phone = signedIn("bobby", "secret2");
        // Each row gives the message to open, the reply link on its details form and the reply's
        // title. Replies go to alice, whose inbox grows to 1 and then 2.
        for (String[] reply : new String[][] {{"Hello", "Photo Reply", "Thanks"}, {"Clip for bob", "Video Reply", "Ride back"}}) {
            phone.select("#2010");
            phone.select("Inbox");
            pick(phone, reply[0]);
            phone.waitFor("ClipDetailsForm");
            phone.link(reply[1]);
            captureAndSend(phone, reply[1].startsWith("Video"), reply[2], null, "alice", reply[2].equals("Thanks") ? 1 : 2);
            phone = signedIn("bobby", "secret2");
        }
    }

    @Test
    public void withoutCaptureSupportTheCameraEntriesShowTheirMessages() {
        // The finally block sets the property to true, so later tests in the same JVM run with
        // capture supported.
        System.setProperty("supports.video.capture", "false");
        try {
            Phone phone = Phone.home();
            phone.select("#2002");
            phone.waitFor("#2040");
            phone.select("#2011");
            phone.waitFor("#2078");
            phone = Phone.home();
            phone.select("#2002");
            phone.waitFor("#2040");
            phone.select("#2012");
            phone.waitFor("#2079");
        } finally {
            System.setProperty("supports.video.capture", "true");
        }
    }
}
