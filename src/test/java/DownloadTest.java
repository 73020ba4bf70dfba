import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stub.media.StubPlayer;
import stub.server.StubServer;

/**
 * Play and view clips: a clip's details (ClipDetailsForm) download it from the stub server through
 * DownloadThread and hand it to AppState, which plays it on the stand-in device.
 */
public class DownloadTest {
    static StubServer server;
    static byte[] video, photo;

    @BeforeClass
    public static void up() throws Exception {
        server = StubServer.start(Integer.getInteger("stub.port", 8081));
        video = (byte[]) made("threeGp", new Class<?>[] {long.class}, 1500L);
        photo = (byte[]) made("jpeg", new Class<?>[] {int.class, int.class, int.class}, 3, 160, 120);
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    @Before
    public void seed() {
        server.reset();
        server.addAccount("ann", "secret", "ann@x.org", "user");
    }

    /** A 3GP as the stand-in camera records it, or a JPEG photo of it. */
    static Object made(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = StubPlayer.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Starts the MIDlet and browses to the clip's details: video channels or photo albums, ann's, the clip. */
    static Phone details(String title, boolean isPhoto) {
        return details(Phone.home(), title, isPhoto);
    }

    static Phone details(Phone phone, String title, boolean isPhoto) {
        String[] steps = isPhoto ? new String[] {"#2001", "#0136", "ann's Photos", title} : new String[] {"#2000", "#0138", "ann's Videos", title};
        for (String step : steps) {
            phone.select(entry(phone, step));
        }
        phone.waitFor("ClipDetailsForm");
        return phone;
    }

    /** The entry of the current list whose label starts with prefix (labels carry the date). */
    static String entry(Phone phone, String prefix) {
        for (int i = 0; i < 300; i++) {
            for (String l : Phone.labels(phone.current())) {
                if (l.startsWith(prefix)) {
                    return l;
                }
            }
            Phone.sleep(100);
        }
        return prefix;
    }

    /** The bytes the stand-in device plays (or the image shown) once the download is in. */
    static Object played(Phone phone, long ms) {
        Displayable player = phone.waitFor("AppState");
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Phone.sleep(20)) {
            Object p = Phone.field(player, "player"), picture = Phone.field(player, "picture");
            if (picture != null) {
                return picture;
            }
            if (p != null && Phone.field(p, "content") != null) {
                return Phone.field(p, "content");
            }
        }
        return null;
    }

    static Object statics(String cls, String name, Object value) throws Exception {
        java.lang.reflect.Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(null, value);
        }
        return f.get(null);
    }

    static boolean downloading() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().equals("DownloadThread")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsAVideoAtEachQualityWithProgressShown() {
        server.addClip("ann", "Beach", "3gp", video);
        String[][] qualities = {{"Low", "#0002"}, {"Mid", "#0003"}, {"High", "#0004"}};
        for (String[] q : qualities) {
            Phone phone = details("Beach", false);
            phone.link(q[0]);
            assertArrayEquals(q[0], video, (byte[]) played(phone, 30000));
            List<String> requests = server.clipRequests();
            assertEquals("0 " + q[1], requests.get(requests.size() - 1));
            assertTrue(Phone.field(phone.current(), "lines").toString().contains("Length: " + (video.length + 1023) / 1024 + " K"));
            phone.close();
        }
        assertEquals(3, server.clipRequests().size());
    }

    @Test
    public void viewsAPhoto() {
        server.addClip("ann", "Dune", "jpg", photo);
        Phone phone = details("Dune", true);
        phone.link("View");
        Image shown = (Image) played(phone, 30000);
        // the photo's 4:3, scaled to the screen as the options choose
        assertEquals(160 * shown.getHeight(), 120 * shown.getWidth());
    }

    @Test
    public void aDownloadCutOffResumesFromItsOffset() {
        server.addClip("ann", "Beach", "3gp", video);
        Phone phone = details("Beach", false);
        int cut = video.length / 2;
        server.cutNextClip(cut);
        phone.link("High");
        assertArrayEquals(video, (byte[]) played(phone, 60000));
        // the container's header and list are 16 bytes; the second request asks from the file offset reached
        assertEquals(Arrays.asList("0 #0004", cut + " #0004"), server.clipRequests());
    }

    @Test
    public void withoutTheCacheAVideoAndAPhotoAreWrittenToTheClipFolder() throws Exception {
        File fs = new File("target/fs");
        new File(fs, "videos").mkdirs();
        for (File f : new File(fs, "videos").listFiles()) {
            f.delete();
        }
        Phone.fileSystem(fs);
        System.setProperty("fileconn.dir.videos", "file:///videos/");
        server.addClip("ann", "Beach", "3gp", video);
        server.addClip("ann", "Dune", "jpg", photo);
        Phone phone = details("Beach", false);
        statics("MainMidlet", "cacheEnabled", false);
        phone.link("High");
        assertArrayEquals(video, (byte[]) played(phone, 30000));
        assertArrayEquals(video, Files.readAllBytes(new File(fs, "videos/1.3gp").toPath()));
        phone.close();
        phone = details("Dune", true);
        statics("MainMidlet", "cacheEnabled", false);
        phone.link("View");
        Image shown = (Image) played(phone, 30000);
        assertEquals(160 * shown.getHeight(), 120 * shown.getWidth());
        // a plain file is named by the clip's caption
        assertArrayEquals(photo, Files.readAllBytes(new File(fs, "videos/1." + statics("DownloadForm", "fileType", null)).toPath()));
    }

    @Test
    public void aStoppedDownloadEndsWithoutResuming() throws Exception {
        server.addClip("ann", "Beach", "3gp", video);
        Phone phone = details("Beach", false);
        server.cutNextClip(video.length / 2);
        phone.link("High");
        phone.waitFor("AppState");
        while (server.clipRequests().isEmpty()) {
            Phone.sleep(50);
        }
        Phone.sleep(500);
        phone.command("Stop");
        for (int i = 0; i < 100 && downloading(); i++) {
            Phone.sleep(100);
        }
        assertTrue(!downloading());
        assertEquals(1, server.clipRequests().size());
        // the download screen's own Stop, with no download left, and a task posted to it
        Object form = Phone.field(Phone.staticField("SessionManager", "instance"), "form");
        form.getClass().getMethod("commandAction", Command.class, Displayable.class).invoke(form, Phone.field(form, "stopCommand"), form);
        assertTrue(runsPosted(form));
    }

    /** Whether a task given to the screen's postTask runs. */
    static boolean runsPosted(Object screen) throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        screen.getClass().getMethod("postTask", Runnable.class).invoke(screen, (Runnable) ran::countDown);
        return ran.await(5, TimeUnit.SECONDS);
    }

    /** A version 2 container of two copies of the video. */
    static byte[] twoClips() throws Exception {
        int n = video.length;
        byte[] container = new byte[8 + 16 + 2 * n];
        System.arraycopy("REV\u0001\u00023gp".getBytes("ISO-8859-1"), 0, container, 0, 8);
        for (int i = 0; i < 2; i++) {
            container[8 + i * 8 + 2] = (byte) (n >> 8);
            container[8 + i * 8 + 3] = (byte) n;
            container[8 + i * 8 + 6] = (byte) (i * n >> 8);
            container[8 + i * 8 + 7] = (byte) (i * n);
            System.arraycopy(video, 0, container, 24 + i * n, n);
        }
        return container;
    }

    /** Waits until the player is on the second clip and answers what it plays. */
    static Object secondPlayed(Phone phone) {
        for (int i = 0; i < 100 && !Integer.valueOf(2).equals(Phone.staticField("AppState", "currentIndex")); i++) {
            Phone.sleep(100);
        }
        return played(phone, 30000);
    }

    @Test
    public void aContainerCutOffNearAClipsEndResumesWithEachClipWhole() throws Exception {
        server.addClip("ann", "Two", "rev", twoClips());
        Phone phone = details("Two", false);
        // 1000 bytes of the first clip are left for the second request
        server.cutNextClip(24 + video.length - 1000);
        phone.link("High");
        assertArrayEquals(video, (byte[]) played(phone, 60000));
        assertArrayEquals(video, (byte[]) secondPlayed(phone));
    }

    @Test
    public void moderateBufferingLoadsEachClipOfAContainerWhenThePlayerAsks() throws Exception {
        server.addClip("ann", "Two", "rev", twoClips());
        Phone phone = Phone.home();
        phone.select("#2009");
        phone.waitFor("#2041");
        phone.select("#2028");
        phone.waitFor("Options");
        ((ChoiceGroup) ((Form) phone.current()).get(1)).setSelectedIndex(1, true);
        phone.command("Done");
        phone.waitFor("#2041");
        phone.command("Close");
        phone.waitFor("#2047");
        details(phone, "Two", false).link("High");
        assertArrayEquals(video, (byte[]) played(phone, 30000));
        // the second clip is not loaded while the first one plays
        Phone.sleep(500);
        assertEquals(1, Phone.field(phone.current(), "loaded"));
        assertArrayEquals(video, (byte[]) secondPlayed(phone));
        assertEquals(2, Phone.field(phone.current(), "loaded"));
    }

    @Test
    public void theContainerParserRefusesAWrongMagicOrVersion() throws Exception {
        byte[] container = new byte[16 + video.length];
        System.arraycopy("REV\u0001\u00013gp".getBytes("ISO-8859-1"), 0, container, 0, 8);
        container[11] = (byte) video.length;
        container[10] = (byte) (video.length >> 8);
        System.arraycopy(video, 0, container, 16, video.length);
        server.addClip("ann", "Good", "rev", container.clone());
        container[0] = 'X';
        server.addClip("ann", "Magic", "rev", container.clone());
        container[0] = 'R';
        container[3] = 3;
        server.addClip("ann", "Version", "rev", container);
        Phone phone = details("Good", false);
        phone.link("High");
        assertArrayEquals(video, (byte[]) played(phone, 30000));
        for (String title : new String[] {"Magic", "Version"}) {
            phone.close();
            phone = details(title, false);
            phone.link("High");
            phone.waitFor("Invalid file, download aborted");
            assertEquals(0, Phone.field(statics("DownloadForm", "logger", null), "loaded"));
        }
    }
}
