/*
 * Shows a form listing platform system properties, free and total memory, and the media content
 * types the device supports. The constructor leaves the form empty; refresh() fills it from fresh
 * readings each time it is called. The Back command returns to the menu passed in.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;

/**
 * The admin "Device Properties" screen: the platform's properties, memory and media content
 * types, read again on each refresh().
 */
public class DeviceScreen extends Form implements CommandListener
{
    private static final String[] KEYS = {
        "microedition.platform", "microedition.configuration", "microedition.profiles",
        "microedition.locale", "microedition.encoding", "microedition.media.version",
        "supports.audio.capture", "supports.video.capture", "supports.recording",
        "video.snapshot.encodings", "microedition.io.file.FileConnection.version",
        "fileconn.dir.photos", "fileconn.dir.videos"
    };

    private MainMidlet midlet;
    private MainMenu menu;
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public DeviceScreen(MainMidlet midlet, MainMenu menu)
    {
        super("Device Properties");
        this.midlet = midlet;
        this.menu = menu;
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void refresh()
    {
        // Clearing first keeps repeated refreshes from stacking duplicate entries.
        deleteAll();
        for (int i = 0; i < KEYS.length; i++) {
            // A property the platform does not define prints as "null", because string
            // concatenation turns a null into that text.
            append(KEYS[i] + ": " + System.getProperty(KEYS[i]) + "\n");
        }
        Runtime runtime = Runtime.getRuntime();
        append("memory: " + runtime.freeMemory() + "/" + runtime.totalMemory() + "\n");
        // A null protocol asks for the content types of all protocols.
        String[] types = Manager.getSupportedContentTypes(null);
        String list = "";
        for (int i = 0; i < types.length; i++) {
            list = list + types[i] + " ";
        }
        append("content types: " + list + "\n");
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Back is the only command added, so any command returns to the menu.
        Display.getDisplay(midlet).setCurrent(menu);
    }
}
