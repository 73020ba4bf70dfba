import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Screen shown while a fetch runs. It owns at most one UploadThread, and its static accessors let
 * other classes read and update its state.
 */
public class WaitScreen extends BaseScreen implements CommandListener, UiListener {

    private MainMidlet context;
    private Displayable returnScreen;
    private String pageUrl;
    private String statusText;
    private Command stopCommand;
    private Command backCommand;
    private String errorText;
    private static String lastUrl = null;

    private InputStream responseStream;
    private UploadThread fetchThread = null;
    private ClipBrowserScreen navigator = null;

    /**
     * Built once when the class initialises, so later changes to platform or version are not
     * reflected. Each line ends with CRLF, so more header lines can follow.
     */
    public static String requestHeader =
            "POST /test.revnx HTTP/1.1\r\n" +
            "User-Agent: " +
            MainMidlet.platform +
            " Browser/Revnx/" +
            MainMidlet.version +
            " Profile/MIDP-2.0 Configuration/CLDC-1.1\r\n";

    public static boolean active = false;

    // Display is used to post tasks
    private Display display;
    private boolean retryable = true;

    // Shows the total bytes received
    private int progress = 0;

    public WaitScreen(
            MainMidlet midlet,
            Displayable uaPreviousScreen,
            ClipBrowserScreen uaNavigator
            ) {

        // timer and screen are set here, and the timer is started only after the layout is
        // initialised.
        super(null, "Revnx", null, MainMenu.activeTheme);
        timer = new FrameTimer();
        screen = this;

        context = midlet;
        display = Display.getDisplay(midlet);
        returnScreen = uaPreviousScreen;
        pageUrl = null;
        statusText = "";

        // Set the user visible title
        setTitle("Please wait...");

        // Add the command buttons
        stopCommand = new Command("Stop", Command.SCREEN, 2);
        backCommand = new Command("Back", Command.BACK, 1);
        this.addCommand(backCommand);
        this.addCommand(stopCommand);
        this.setCommandListener(this);

        errorText = null;
        responseStream = null;
        navigator = uaNavigator;

        // Register an action with the empty marker on this screen
        addAction(new Action(this, ClipBrowserScreen.emptyMarker));

        showScreen(this);
        layoutItems();

        // Start the timer
        timer.start();
    }

    public void showNotify() {
        setTheme(MainMenu.activeTheme);
    }

    /**
     * UiListener implementation; actions are ignored.
     */
    public void handleAction(Action uaAction) {
    }

    /**
     * UiListener implementation
     */
    public final void postTask(Runnable r) {
        display.callSerially(r);
    }

    /**
     * Store the URL associated with the current fetch, and purge the
     * retry state if the last URL was different.
     */
    public void setCurrentUrl(String url) {

        // Retry state is cleared only when a different URL follows a previous one. The first call,
        // with lastUrl null, and repeated URLs keep it.
        if (lastUrl != null && !lastUrl.equals(url)) {
            SessionManager.clearRetryState();
        }

        lastUrl = url;
    }

    /**
     * Starts the fetch thread. If one was running already it is stopped first.
     */
    public void startFetch() {

        // Stop the current fetch if one is running
        if (null != fetchThread) {
            fetchThread.cancel();
            fetchThread = null;
        }

        // Start the fetch
        fetchThread = new UploadThread(this);
        fetchThread.start();
    }

    /**
     * Stop the fetch thread if one is running.
     */
    public void stopFetch() {

        // Stop the current fetch if one is running
        if (null != fetchThread) {
            fetchThread.cancel();
            fetchThread = null;
        }
    }

    public void commandAction(Command c, Displayable uaDisplayable) {
        // Stop halts the fetch but stays on this screen. Back also returns to returnScreen,
        // notifies the navigator and finishes the session's upload.
        if (c == stopCommand) {
            stopFetch();
            return;
        }

        if (c == backCommand) {
            stopFetch();
            // The session every fetch thread runs on, also when no thread was started or it was
            // stopped.
            SessionManager session = SessionManager.getInstance();
            Display.getDisplay(context).setCurrent(returnScreen);
            navigator.goBackFromDialog();

            session.dropConnection();
            return;
        }
    }

    static int addProgress (WaitScreen waitscreen, int i)
    {
        return (waitscreen.progress += i);
    }

    static int getProgress (WaitScreen waitscreen)
    {
        return waitscreen.progress;
    }

    static ClipBrowserScreen getNavigator (WaitScreen waitscreen)
    {
        return waitscreen.navigator;
    }

    /**
     * Returns the value before the increment: progress 5 returns 5 and leaves 6. addProgress
     * instead returns the new total.
     */
    static int nextProgress (WaitScreen waitscreen)
    {
        return waitscreen.progress++;
    }

    static String getLastUrl ()
    {
        return lastUrl;
    }

    static Displayable getReturnScreen (WaitScreen waitscreen)
    {
        return waitscreen.returnScreen;
    }

    static MainMidlet getContext (WaitScreen waitscreen)
    {
        return waitscreen.context;
    }

    /**
     * These setters return the value they store.
     */
    static boolean setRetryable (WaitScreen waitscreen, boolean flag)
    {
        waitscreen.retryable = flag;
        return flag;
    }

    static int setProgress (WaitScreen waitscreen, int i)
    {
        waitscreen.progress = i;
        return i;
    }

    static String setLastUrl (String s)
    {
        lastUrl = s;
        return s;
    }

    static boolean isRetryable (WaitScreen waitscreen)
    {
        return waitscreen.retryable;
    }

}
