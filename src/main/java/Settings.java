import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The phone's file browser (MainMenu.loader). run() lists the current folder, or the roots, so it
 * runs on its own thread. Active (upload), only folders and media files are listed and a picked
 * file goes to the upload through AppState's details, channel and upload steps. Inactive (the file
 * cabinet), the folder entered becomes baseUrl, where clips are written when the cache is off.
 */
public class Settings extends List implements Runnable, CommandListener
{
    public static String baseUrl = FileUtil.videosDir;
    /** Set from the login reply. */
    public static String remoteSetting = null;

    private MainMidlet midlet;
    private MainMenu menu;
    private boolean active = false;
    /** The folder's URL, ending in '/'; null for the roots. */
    private String folder = null;
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public Settings(MainMidlet midlet, MainMenu menu)
    {
        super(null, List.IMPLICIT);
        this.midlet = midlet;
        this.menu = menu;
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void setActive(boolean b)
    {
        active = b;
    }

    public void run()
    {
        deleteAll();
        setTitle(folder);
        try {
            Enumeration names;
            if (null == folder) {
                names = FileSystemRegistry.listRoots();
            } else {
                append("..", null);
                FileConnection dir = (FileConnection)Connector.open(folder, Connector.READ);
                names = dir.list();
                dir.close();
                if (!active) {
                    baseUrl = folder;
                }
            }
            while (names.hasMoreElements()) {
                String name = (String)names.nextElement();
                if (name.endsWith("/") || !active || MediaItem.isVideoFile(name) || MediaItem.isImageFile(name)) {
                    append(name, null);
                }
            }
        } catch (Exception e) {
            MainMidlet.showInfoOn(e.toString(), this);
        }
    }

    private void open(String url)
    {
        folder = url;
        new Thread(this).start();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (backCommand == command) {
            if (null == folder) {
                Display.getDisplay(midlet).setCurrent(menu);
                return;
            }
            // "file:///" is 8 characters; a root's parent is the list of roots
            int i = folder.lastIndexOf('/', folder.length() - 2);
            open(i < 8 ? null : folder.substring(0, i + 1));
            return;
        }
        int index = getSelectedIndex();
        if (List.SELECT_COMMAND != command || index < 0) {
            return;
        }
        String name = getString(index);
        if (name.equals("..")) {
            commandAction(backCommand, displayable);
        } else if (name.endsWith("/")) {
            open((null == folder ? "file:///" : folder) + name);
        } else if (active) {
            AppState.create(midlet, this, null, null).send(null, folder + name);
        }
    }
}
