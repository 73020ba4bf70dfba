/*
 * A text entry screen that reports its trimmed text to a UserListListener, passing along the
 * caller's context object. The constructor also asks the backlight to sleep.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputScreen
        extends TextBox
        implements CommandListener {


    public Command doneCommand = new Command("Done", Command.OK, 1);
    public Command backCommand = new Command("Back", Command.BACK, 1);

    public UserListListener listener = null;
    private Displayable previousScreen = null;
    private Object context = null;

    public TextInputScreen(
            String title,
            int maxSize,
            UserListListener uaListener,
            Object uaContext,
            Displayable uaPreviousScreen
            ) {

        // Starts empty, with constraints TextField.ANY and at most maxSize characters.
        super(title, "", maxSize, TextField.ANY);
        this.setCommandListener(this);
        this.addCommand(doneCommand);
        this.addCommand(backCommand);
        listener = uaListener;
        context = uaContext;
        previousScreen = uaPreviousScreen;
               BacklightFlasher.getInstance().requestSleep();
    }


    public void commandAction(Command c, Displayable uaDisplayable) {
        String text = this.getString().trim();

        // Blank or all-space text counts as a cancel even when Done is pressed, so onSubmit always
        // gets non-empty text.
        if (backCommand == c || text.equals("")) {
            listener.onCancel(context);
            return;
        }

        if (doneCommand == c) {
            // The trimmed text is passed, so "  abc " arrives as "abc".
            listener.onSubmit(text, context);
        }

    }

}
