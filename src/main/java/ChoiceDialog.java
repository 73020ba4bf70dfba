import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of choices. Picking one hands its label and index to the listener, which gets the
 * dialog's tag and decides which screen comes next. Back shows the screen the dialog was opened
 * from, then tells the listener of the cancel.
 */
public class ChoiceDialog extends List implements CommandListener {
    private final NavigationListener listener;
    private final String tag;
    private final Displayable returnTo;
    private final Command cancelCommand = new Command("Back", Command.BACK, 1);

    private ChoiceDialog(String title, Vector items, NavigationListener l, String tag, Displayable returnTo) {
        super(title, List.IMPLICIT);
        for (int i = 0; i < items.size(); i++) {
            append((String) items.elementAt(i), null);
        }
        this.listener = l;
        this.tag = tag;
        this.returnTo = returnTo;
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public static ChoiceDialog create(String title, Vector items, NavigationListener l, String tag, Displayable returnTo) {
        return new ChoiceDialog(title, items, l, tag, returnTo);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            Display.getDisplay(MainMidlet.getInstance()).setCurrent(returnTo);
            listener.onDialogCancel(tag);
        } else {
            int i = getSelectedIndex();
            listener.onDialogResult(getString(i), i, this, tag);
        }
    }
}
