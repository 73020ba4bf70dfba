/*
 * Shows a three-way transport choice and acts on it when Submit is pressed. Socket or HTTP set
 * DownloadForm.useHttp and SessionManager.clientBufferSize, save the setting, and call claimThread
 * and setRunning(true) on the session. Let System Decide clears records and asks for a restart.
 * Back returns to the parent screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Lets the user pick a transport. The choice is stored through DownloadForm.useHttp and
 * MainMidlet.saveSetting.
 */
public class TransportForm extends Form implements CommandListener
{
    private ChoiceGroup transportChoice = null;
    private Command backCommand = new Command ("Back", Command.BACK, 0);
    private Command submitCommand = new Command ("Submit", Command.ITEM, 1);
    private Displayable parent = null;

    public TransportForm (Displayable myParent)
    {
        super ("Clipvault: Search");
        parent = myParent;
        String choices [] = new String [3];
        choices [0] = "Socket";
        choices [1] = "HTTP";
        choices [2] = "Let System Decide";
        transportChoice =
            new ChoiceGroup ("Select Transport:", ChoiceGroup.EXCLUSIVE,
                choices, null);
        // An EXCLUSIVE group always has one selection, the first by default, so Socket is
        // preselected unless useHttp is set.
        if (DownloadForm.useHttp)
        {
            transportChoice.setSelectedIndex (1, true);
        }
        // The form is empty at this point, so after deleteAll the choice group is its only item.
        deleteAll ();

        append (transportChoice);

        addCommand (backCommand);
        addCommand (submitCommand);

        // requestSleep here is paired with cancelSleep on Back; the Submit paths do not call
        // cancelSleep.
        BacklightFlasher.getInstance ().requestSleep ();
        setCommandListener (this);

    }

    public void commandAction (Command c, Displayable d)
    {
    	int testMode = BacklightFlasher.delayMillis;    	
        if (backCommand == c)
        {
            BacklightFlasher.getInstance ().cancelSleep ();
            Display.getDisplay (MainMidlet.getInstance ()).setCurrent (parent);
            if (testMode == 0)
            {
            	return;
            }
        }
        if (submitCommand == c)
        {
            // For an EXCLUSIVE group with items, one index 0 to 2 is always selected; the default
            // case returns without action for anything else, such as -1.
            int index = transportChoice.getSelectedIndex ();
            SessionManager session = SessionManager.getInstance ();
            switch (index)
            {
                // Each transport branch sets useHttp and the buffer size before saveSetting, so
                // the stored setting includes both.
                case 0:

                    // socket
                    DownloadForm.useHttp = false;
                    // 2097152 bytes is 2 × 1024 × 1024, against 409600 = 400 × 1024 for HTTP.
                    SessionManager.clientBufferSize = 2097152;
                    SessionManager.clearRetryState ();
                    MainMidlet.saveSetting ();
                    session.claimThread ();
                    session.setRunning (true);
                    MainMidlet.showInfoOn ("Socket transport selected",
                        parent);
                    if (testMode == 0)
                    {
                    	return;
                    }
                    // fall through

                case 1:

                    // http
                    DownloadForm.useHttp = true;
                    SessionManager.clientBufferSize = 409600;
                    SessionManager.clearRetryState ();
                    MainMidlet.saveSetting ();
                    session.claimThread ();
                    session.setRunning (true);
                    MainMidlet.showInfoOn ("HTTP transport selected", parent);
                    if (testMode == 0)
                    {
                    	return;
                    }
                    break;

                // Let System Decide changes no setting: useHttp and the buffer size keep their
                // previous values, and it goes on to clearRecords and the restart notice below.
                case 2:
                    break;
                default:
                    return;
            }
            MainMidlet.clearRecords ();
            MainMidlet.showInfoOn (
                "Please restart the application for transport reconfiguration",
                parent);
        }

    }

}
