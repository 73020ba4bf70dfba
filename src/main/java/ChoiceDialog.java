import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of choices. Picking one hands its label and index to the listener; Back cancels. Either
 * way the listener gets the dialog's tag and decides which screen comes next.
 */
public class ChoiceDialog extends List implements CommandListener {
    private final NavigationListener listener;
    private final String tag;
    private final Command cancelCommand = new Command("Back", Command.BACK, 1);

    private ChoiceDialog(String title, Vector items, NavigationListener l, String tag) {
        super(title, List.IMPLICIT);
        for (int i = 0; i < items.size(); i++) {
            append((String) items.elementAt(i), null);
        }
        this.listener = l;
        this.tag = tag;
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public static ChoiceDialog create(String title, Vector items, NavigationListener l, String tag, Displayable returnTo) {
        return new ChoiceDialog(title, items, l, tag);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            listener.onDialogCancel(tag);
        } else {
            int i = getSelectedIndex();
            listener.onDialogResult(getString(i), i, this, tag);
        }
    }
}
