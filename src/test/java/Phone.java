import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet from its JAD in the emulator's headless context and drives it as a user does:
 * soft-key commands, list selections and typed text.
 */
public class Phone {
    public static final List<String> platformRequests = new ArrayList<String>();
    /** A platformRequest of this URL fails with ConnectionNotFoundException (after being recorded). */
    public static String refusedRequest;
    /** The JAD the next start reads. */
    public static String jadFile = "target/clips.jad";
    /** The folder that holds the MIDlet's file system roots; null for the emulator's own. */
    private static File fsRoot;
    private static RecordStoreManager records;

    /** Starts the MIDlet; keepRecords keeps the record stores of the previous start. */
    public static Phone start(boolean keepRecords) {
        EmulatorContext context = new EmulatorContext() {
            final NoUiDisplayComponent component = new NoUiDisplayComponent();
            final J2SEInputMethod input = new J2SEInputMethod();
            final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
            final J2SEFontManager fonts = new J2SEFontManager();
            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
            public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display; }
            public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                if (url.equals(refusedRequest)) {
                    Phone.<RuntimeException>raise(new javax.microedition.io.ConnectionNotFoundException(url));
                }
                return false;
            }
        };
        Common common = new Common(context);
        String jad = new File(jadFile).toURI().toString();
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        java.util.Map<String, String> config = new java.util.HashMap<String, String>();
        if (fsRoot != null) config.put("fsRoot", fsRoot.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        if (keepRecords && records != null) {
            common.setRecordStoreManager(records);
        }
        records = common.getRecordStoreManager();
        common.initMIDlet(true);
        return new Phone();
    }

    /** Gives the MIDlet a file system (FileConnection) whose roots are the folders under dir. */
    public static void fileSystem(File dir) {
        fsRoot = dir;
    }

    /** Starts the MIDlet with fresh record stores and accepts the EULA: the home menu is current. */
    public static Phone home() {
        Phone phone = start(false);
        phone.waitFor("EulaForm");
        phone.command("Accept");
        phone.waitFor("MainMenu");
        return phone;
    }

    /** True once the MIDlet has destroyed itself and the emulator's launcher took its place. */
    public static boolean destroyed() {
        return !"MainMidlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    public DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return access().getCurrent();
    }

    /** Waits until the current screen's title or class name contains text. */
    public Displayable waitFor(String text) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && (String.valueOf(d.getTitle()).contains(text) || d.getClass().getName().contains(text)
                    || (d instanceof javax.microedition.lcdui.Alert && String.valueOf(((javax.microedition.lcdui.Alert) d).getString()).contains(text)))) {
                return d;
            }
            sleep(50);
        }
        throw new AssertionError("no screen with " + text + "; current " + describe(current()));
    }

    public static String describe(Displayable d) {
        if (d == null) return "null";
        String s = d.getClass().getName() + " '" + d.getTitle() + "'";
        if (d instanceof javax.microedition.lcdui.Alert) s += " " + ((javax.microedition.lcdui.Alert) d).getString();
        return s + " " + labels(d);
    }

    /** The entries of a list screen (a BaseScreen's actions or a List's strings). */
    public static List<String> labels(Displayable d) {
        List<String> out = new ArrayList<String>();
        if (d instanceof javax.microedition.lcdui.List) {
            for (int i = 0; i < ((javax.microedition.lcdui.List) d).size(); i++) out.add(((javax.microedition.lcdui.List) d).getString(i));
        } else if (d instanceof Canvas) {
            Vector items = (Vector) field(d, "items");
            if (items != null) {
                for (Object a : items.toArray()) out.add((String) call(a, "getLabel"));
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item it = ((Form) d).get(i);
                out.add(it.getLabel() + (it instanceof StringItem ? ((StringItem) it).getText() : ""));
            }
        }
        return out;
    }

    /**
     * Waits (3 s at most) until the session thread of the last request has ended, as a user's next
     * key comes after it: a new request set while that thread makes its last pass is lost.
     */
    static void settle() {
        for (int n = 0; n < 300 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().equals("UploadThread")); n++) {
            sleep(10);
        }
    }

    /** Presses the soft-key command with this label on the current screen. */
    public void command(String label) {
        settle();
        Displayable d = current();
        for (Object c : (Vector) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                access().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Selects the entry with this label on the current list screen. */
    public void select(String label) {
        settle();
        Displayable d = current();
        int i = labels(d).indexOf(label);
        // a list still loading: wait for the entry
        for (long end = System.currentTimeMillis() + 30000; i < 0 && System.currentTimeMillis() < end; i = labels(d).indexOf(label)) {
            sleep(50);
            d = current();
        }
        if (i < 0) throw new AssertionError("no entry " + label + " on " + describe(d));
        if (d instanceof javax.microedition.lcdui.List) {
            ((javax.microedition.lcdui.List) d).setSelectedIndex(i, true);
            access().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, d);
            return;
        }
        Canvas c = (Canvas) d;
        int at = (Integer) call(d, "getSelectedIndex");
        while (at != i) {
            access().keyPressed(c.getKeyCode(at < i ? Canvas.DOWN : Canvas.UP));
            // key events are queued: wait until this one has moved the selection
            for (int n = 0; n < 200 && at == (Integer) call(d, "getSelectedIndex"); n++) sleep(5);
            at = (Integer) call(d, "getSelectedIndex");
        }
        access().keyPressed(c.getKeyCode(Canvas.FIRE));
    }

    /** Waits for the alert with this text and dismisses it. */
    public void dismiss(String text) {
        Displayable alert = waitFor(text);
        access().commandAction(Alert.DISMISS_COMMAND, alert);
        for (int n = 0; n < 100 && current() == alert; n++) {
            sleep(20);
        }
    }

    /** Signs in from the home menu through the settings menu's entry, and comes back to the home menu. */
    public void signIn(String user, String password) {
        select("#2009");
        waitFor("#2041");
        select("#2013");
        waitFor("LoginForm");
        select("Login");
        waitFor("AccountForm");
        type(user, password);
        command("Submit");
        dismiss(user + "#2051");
        waitFor("MainMenu");
        if ("#2041".equals(current().getTitle())) {
            command("Close");
        }
    }

    /** Types the texts into the current screen's text fields (or text box), in order. */
    public void type(String... texts) {
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(texts[0]);
            return;
        }
        int n = 0;
        for (int i = 0; i < ((Form) d).size() && n < texts.length; i++) {
            if (((Form) d).get(i) instanceof TextField) ((TextField) ((Form) d).get(i)).setString(texts[n++]);
        }
    }

    /**
     * Presses the link (an item with a default command) whose text starts with text on the current
     * Form as a user does: Down or Up until it has the focus, then FIRE.
     */
    public void link(String text) {
        settle();
        Form f = (Form) current();
        int target = -1;
        for (int i = 0; i < f.size() && target < 0; i++) {
            Item it = f.get(i);
            if (it instanceof StringItem && String.valueOf(((StringItem) it).getText()).startsWith(text) && field(it, "defaultCommand") != null) {
                target = i;
            }
        }
        if (target < 0) throw new AssertionError("no link " + text + " on " + describe(f));
        org.microemu.device.InputMethod keys = org.microemu.device.DeviceFactory.getDevice().getInputMethod();
        for (int n = 0; n < 100 && (Integer) field(f, "focusItemIndex") != target; n++) {
            int at = (Integer) field(f, "focusItemIndex");
            Object y = field(f, "viewPortY");
            access().keyPressed(keys.getKeyCode(at < target ? Canvas.DOWN : Canvas.UP));
            // key events are queued: wait until this one has moved the focus or the view
            for (int k = 0; k < 100 && at == (Integer) field(f, "focusItemIndex") && y.equals(field(f, "viewPortY")); k++) sleep(5);
        }
        if ((Integer) field(f, "focusItemIndex") != target) throw new AssertionError("link " + text + " takes no focus on " + describe(f));
        access().keyPressed(keys.getKeyCode(Canvas.FIRE));
    }

    /** Destroys the MIDlet as the platform does when it closes it. */
    public void close() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of one of the MIDlet's classes (loaded by the emulator's own class loader). */
    public static Object staticField(String className, String name) {
        try {
            Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A record of one of the record stores of the last start, as text. */
    public static String record(String store, int id) {
        try {
            return new String(records.openRecordStore(store, false).getRecord(id));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    public static Object call(Object o, String name) {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (NoSuchMethodException e) {
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Throws a checked exception through a method that doesn't declare it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
