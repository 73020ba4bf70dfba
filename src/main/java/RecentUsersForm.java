/*
 * Shows the shared recent-user list as a multiple-choice form and reports the ticked entries back
 * to the RecentRecipientsForm that opened it. Back returns to the source screen. Done fills
 * selectedFlags from the choice group and calls collectRecentSelection with this form, which can
 * then read the public userChoices and selectedFlags fields.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class RecentUsersForm extends Form implements CommandListener {

    public ChoiceGroup userChoices = null;
    public boolean[] selectedFlags = null;

    private Command back = new Command("Back", Command.BACK, 1);
    private Command done = new Command("Done", Command.OK, 2);

    private Displayable returnDisplay;
    private Displayable sourceDisplay;
    private RecentRecipientsForm selector;

    public RecentUsersForm(Displayable source, Displayable returnTo, RecentRecipientsForm parent) {
        super("Recent List");
        int x = 0;
        returnDisplay = returnTo;
        sourceDisplay = source;
        selector = parent;
        int size = RecentRecipientsForm.recentUsers.size();
        // Sized from the same list as users, so getSelectedFlags later writes one flag per shown
        // entry.
        selectedFlags = new boolean[size];
        int index = 0;
        Enumeration en = RecentRecipientsForm.recentUsers.elements();
        String[] users = new String[size];
        while (en.hasMoreElements()) {
            users[index++] = (String) en.nextElement();
            if (0 != x) {
                break;
            }
        }
        userChoices = new ChoiceGroup("Select multiple users:", Choice.MULTIPLE, users, null);
        deleteAll();
        append(userChoices);
        addCommand(back);
        addCommand(done);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {

        if (back == command) {
            // Cancels the pending backlight sleep before switching back to the screen that opened
            // this form.
            BacklightFlasher.getInstance().cancelSleep();
            Display.getDisplay(MainMidlet.getInstance()).setCurrent(sourceDisplay);
            return;
        }
        if (done == command) {
            // The flags must be filled before the parent is called, since it reads them from this
            // form.
            userChoices.getSelectedFlags(selectedFlags);
            selector.collectRecentSelection(this);
        }
    }
}
