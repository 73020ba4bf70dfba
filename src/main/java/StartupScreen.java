/*
 * Shows a form titled with the app's name and holding its version, makes it current straight away,
 * then a background thread waits about a second and switches the display to the given menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Splash shown at start. It makes itself current, then hands over to the home menu.
 */
public class StartupScreen extends Form implements Runnable {
    private final Display display;
    private final MainMenu next;

    public StartupScreen(Display d, MainMenu next, MIDlet m) {
        super(m.getAppProperty("MIDlet-Name"));
        append(new StringItem(null, m.getAppProperty("MIDlet-Version")));
        this.display = d;
        this.next = next;
        d.setCurrent(this);
        // The wait runs on its own thread, so the constructor returns at once.
        new Thread(this).start();
    }

    public void run() {
        try {
            // An interrupt only cuts the wait short; the switch to the menu still happens.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        display.setCurrent(next);
    }
}
