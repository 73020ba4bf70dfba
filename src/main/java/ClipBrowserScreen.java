/*
 * Shows media lists that come from the server, sends every request through the SessionManager
 * singleton and reacts to each result when it returns. A user action sets currentAction, saves the
 * visible list in pendingList and calls openMenuByIndex with this screen as listener. The service
 * then calls onListLoaded or handleCommandResult, which choose a follow-up from currentAction and
 * the list type, usually restore currentList from pendingList, and call refreshList to rebuild the
 * menu. Forms and dialogs report back through putPair and putValue with a command id, and one
 * pending-callback slot carries a single deferred continuation between those calls. showNotify
 * runs work deferred by markReset, requestRefresh and requestDialog when the screen becomes
 * visible again. Most branches read BacklightFlasher.delayMillis into mode: when it is zero they
 * return or break at once, and when it is non-zero they fall through into the steps that follow.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ClipBrowserScreen extends BaseScreen implements
    CommandListener,
    UiListener,
    StatusListener,
    ValueEncoder,
    UserListListener,
    NavigationListener
{
    private final MainMidlet midlet;
    /**
     * Screen shown by returnToStart, by goBack when there is nothing to return to, and as the
     * target of some result messages; the constructor takes it from its caller.
     */
    private Displayable returnDisplay;
    private final Command signInCommand;
    private final Command signOutCommand;
    private final Command filterCommand;
    private final Command openCommand;
    /**
     * The public commands are matched by reference in commandAction and putPair, so each instance
     * must stay distinct. featureCommand and unfeatureCommand share labels with flagCommand and
     * unflagCommand, but they are separate objects with separate handlers.
     */
    public final Command addFavoriteCommand;
    public final Command shareCommand;
    public final Command renameCommand;
    public final Command reportCommand;
    public final Command blockCommand;
    public final Command deleteCommand;
    public final Command flagCommand;
    public final Command unflagCommand;
    public final Command featureCommand;
    public final Command unfeatureCommand;
    public final Command readCommentsCommand;
    public final Command postCommentCommand;
    public final Command rateCommand;
    public final Command acceptCommand;
    public final Command rejectCommand;
    public final Command removeEntryCommand;
    public final Command resubmitCommand;
    public final Command loginCommand;

    /**
     * Emptied and refilled with a single "/" at the end of every refreshList.
     */
    private Vector pathStack;
    /**
     * Static, so it is shared by every instance; refreshList sets it back to null.
     */
    public static String currentPath;
    private Display display;
    private Action parentItem;
    /**
     * currentList is the list on screen; pendingList holds the list that was visible before a
     * request, so a result handler or goBack can put it back.
     */
    public MediaItem currentList = null;
    public MediaItem pendingList = null;
    /**
     * Row index of the current selection; -1 until commandAction first reads one from the menu.
     * Many helpers also set it so that later callbacks act on the same row.
     */
    public int selectedIndex = -1;
    private SessionManager dataService = null;
    private boolean reloadPending = false;
    /**
     * Set once a type-1 list has arrived. showNotify only runs refresh and pending-callback work
     * after this is true, and it calls ensureLoaded while it is false.
     */
    public boolean categoryLoaded = false;
    /**
     * Set by markReset and consumed by showNotify, which then starts the request named by
     * currentAction.
     */
    private boolean resetRequested = false;
    private boolean refreshRequested = false;
    /**
     * Names the operation in progress by one of the MainMenu strings; result handlers compare it
     * to decide what a loaded list means. clearAction sets it to the empty string rather than
     * null.
     */
    public String currentAction = "";
    /**
     * Stops showNotify from issuing the same action twice; showNotify sets it after it starts a
     * request, and setAction clears it.
     */
    private boolean actionPending = false;
    /**
     * A single slot for the next continuation. Each consumer copies pendingCallback, sets the
     * field to null, then invokes the copy, so a nested call cannot fire the same callback again.
     */
    private ValueEncoder pendingCallback = null;
    public int pendingCallbackId;
    private Object pendingCallbackArg = null;
    /**
     * Body bytes that showNotify passes to the session with setPendingBody on the next reset, then
     * clears.
     */
    public byte[] savedState = null;
    public Vector selectedRecipients = null;
    /**
     * Kept so that back from a search result can show the filter picker again; clearAction drops
     * it.
     */
    public FilterPicker filterDialog = null;
    public EditChannelForm renameDialog = null;
    public String pinText = null;
    /**
     * Detail form of the open clip. While it is non-null, messages and returns target it instead
     * of this screen, and showNotify does not cancel backlight sleep.
     */
    public ClipDetailsForm activeDialog = null;
    /**
     * Set by requestDialog; showNotify clears it and puts activeDialog back on screen.
     */
    private boolean displayPending = false;
    public String currentSubject = null;
    public String currentKey = "";
    public int scrollOffset = 0;
    /**
     * Used once, as the description of the next loaded list, in place of the default prefix plus
     * action name.
     */
    private String pendingTitle = null;
    public String sender = null;
    public String sharedUrl = null;
    public int lastIndex = 0;
    public boolean awaitingResponse = false;
    private boolean upgradeRequired = false;
    public int pendingRating = 0;
    public String pendingComment = null;
    private boolean navigating = false;
    private boolean resumeRequested = false;
    /**
     * Static, so one confirmation lasts for the rest of the run across all instances;
     * checkAdultFlag no longer prompts after it.
     */
    private static boolean over18Confirmed = false;
    public static final String emptyMarker = StringTable.lookup(1, 0);
    public static final String loadingTitle = StringTable.lookup(1, 1);
    public static final String homeTitle = StringTable.lookup(1, 2);
    public static final String notifyLabel = StringTable.lookup(1, 3);
    public static final String accountLabel = StringTable.lookup(1, 4);
    private boolean upgradeChecked = false;
    public boolean softFlag = false;
    /**
     * Static map from display category name to the lowercase key; every constructor clears it and
     * fills it again.
     */
    public static Hashtable categoryMap = new Hashtable();
    /**
     * The order of this array sets the order of the category picker, and its length (13) becomes
     * the picker's timestamp.
     */
    private final String[] categoryNames = {"Funny", "Sports", "Autos", "Music", "Movies", "Kids", "Family", "News", "Animals", "Fashion", "Travel", "People", "Technology"};

    /**
     * Registers this screen with the SessionManager singleton as status sink and as current
     * screen, so later status text and results come here.
     */
    public ClipBrowserScreen(MainMidlet midlet, Displayable returnTo) {
        super(null, loadingTitle, null, MainMenu.activeTheme);
        int mode = BacklightFlasher.delayMillis;
        this.timer = new FrameTimer();
        this.owner = this;
        this.midlet = midlet;
        this.returnDisplay = returnTo;
        this.pathStack = new Vector();
        this.display = Display.getDisplay(midlet);
        this.parentItem = new Action(this, "..");
        this.dataService = SessionManager.getInstance();
        this.dataService.setStatusSink(this);
        this.dataService.setScreen(this);
        // Clearing first means every instance starts from the same thirteen entries, whatever an
        // earlier instance left in the shared static map.
        categoryMap.clear();
        categoryMap.put("Funny", "funny");
        categoryMap.put("Sports", "sport");
        categoryMap.put("Autos", "auto");
        categoryMap.put("Music", "music");
        categoryMap.put("Movies", "movie");
        categoryMap.put("Kids", "kid");
        categoryMap.put("Family", "family");
        categoryMap.put("News", "news");
        categoryMap.put("Animals", "animal");
        categoryMap.put("Fashion", "fashion");
        categoryMap.put("Travel", "travel");
        categoryMap.put("People", "people");
        categoryMap.put("Technology", "technology");
        // Command priorities run from 2 to 18 and set menu order; in MIDP a lower value means
        // higher priority. Remove, resubmit and report all share 15, and the four flag and feature
        // commands share 18.
        this.filterCommand = new Command(StringTable.lookup(1, 5), Command.ITEM, 2);
        this.openCommand = new Command(StringTable.lookup(1, 6), Command.ITEM, 3);
        this.addFavoriteCommand = new Command(StringTable.lookup(1, 7), Command.ITEM, 4);
        this.shareCommand = new Command(StringTable.lookup(1, 8), Command.ITEM, 5);
        this.readCommentsCommand = new Command(StringTable.lookup(1, 9), Command.ITEM, 6);
        this.postCommentCommand = new Command(StringTable.lookup(1, 10), Command.ITEM, 7);
        this.rateCommand = new Command(StringTable.lookup(1, 11), Command.ITEM, 8);
        this.renameCommand = new Command(StringTable.lookup(1, 12), Command.ITEM, 9);
        // These two labels come from MainMenu fields, not the string table; commandAction
        // dispatches on the object, not on the label.
        this.signInCommand = new Command(MainMenu.signOut, Command.ITEM, 10);
        this.signOutCommand = new Command(MainMenu.refresh, Command.ITEM, 11);
        this.acceptCommand = new Command(StringTable.lookup(1, 13), Command.ITEM, 12);
        this.rejectCommand = new Command(StringTable.lookup(1, 14), Command.ITEM, 13);
        this.blockCommand = new Command(StringTable.lookup(1, 15), Command.ITEM, 14);
        this.reportCommand = new Command(StringTable.lookup(1, 16), Command.ITEM, 15);
        this.removeEntryCommand = new Command(StringTable.lookup(1, 17), Command.ITEM, 15);
        this.resubmitCommand = new Command(StringTable.lookup(1, 18), Command.ITEM, 15);
        this.deleteCommand = new Command(StringTable.lookup(1, 19), Command.ITEM, 16);
        this.loginCommand = new Command(StringTable.lookup(1, 20), Command.ITEM, 17);
        this.flagCommand = new Command("Flag", Command.ITEM, 18);
        this.unflagCommand = new Command("Unflag", Command.ITEM, 18);
        this.featureCommand = new Command("Flag", Command.ITEM, 18);
        this.unfeatureCommand = new Command("Unflag", Command.ITEM, 18);
        // Back and home stay attached for the life of the screen, since removeAllCommands never
        // removes them.
        addCommand(this.navBackCommand);
        addCommand(this.homeCommand);
        // While a network send is in progress the loading title passed to super stays; otherwise
        // the home title replaces it.
        if (!NetworkConnection.sending) {
            setTitle(homeTitle);
        }

        // Shows the screen, lays out its items and starts the frame timer, so it is live before
        // any list arrives.
        this.showScreen(this);
        this.layoutItems();
        this.timer.start();
        // Increments the shared AbstractAsn1Holder.hits counter only when delayMillis is non-zero.
        if (mode != 0) {
            int hits = AbstractAsn1Holder.hits;
            hits++;
            AbstractAsn1Holder.hits = hits;
        }

    }

    /**
     * Asks the session to start with this screen as listener; when startSession returns false an
     * info message is shown and nothing else happens.
     */
    public void ensureLoaded() {
        if (!this.dataService.startSession(this)) {
            MainMidlet.showInfo(StringTable.lookup(1, 21));
        }

    }

    /**
     * Removes every per-item command. removeEntryCommand, reportCommand, signInCommand,
     * signOutCommand, loginCommand, back and home are not touched; updateCommands adds or removes
     * removeEntryCommand by itself.
     */
    public void removeAllCommands() {
        removeCommand(this.filterCommand);
        removeCommand(this.openCommand);
        removeCommand(this.addFavoriteCommand);
        removeCommand(this.shareCommand);
        removeCommand(this.readCommentsCommand);
        removeCommand(this.postCommentCommand);
        removeCommand(this.rateCommand);
        removeCommand(this.renameCommand);
        removeCommand(this.deleteCommand);
        removeCommand(this.acceptCommand);
        removeCommand(this.rejectCommand);
        removeCommand(this.blockCommand);
        removeCommand(this.resubmitCommand);
        removeCommand(this.flagCommand);
        removeCommand(this.unflagCommand);
        removeCommand(this.featureCommand);
        removeCommand(this.unfeatureCommand);
    }

    /**
     * Adds filter and open, then lets updateCommands decide whether the remove-entry command
     * applies to the current list.
     */
    private void addDefaultCommands() {
        addCommand(this.filterCommand);
        addCommand(this.openCommand);
        this.updateCommands();
    }

    /**
     * Deferred: onListLoaded or showNotify, whichever runs next with the right state, consumes the
     * flag and then opens the login form or starts the main loader.
     */
    public void requestRefresh() {
        this.refreshRequested = true;
    }

    /**
     * Status text from the session replaces the screen title directly.
     */
    public void onStatus(String text) {
        setTitle(text);
    }

    /**
     * Builds the upgrade choice. Index 0 is always the option that onDialogResult treats as "open
     * the upgrade URL"; the second option depends on upgradeRequired. awaitingResponse is set so
     * that a null list arriving meanwhile does not leave the screen.
     */
    public void showUpgradeDialog() {
        int mode = BacklightFlasher.delayMillis;
        this.awaitingResponse = true;
        Vector items = new Vector();
        items.addElement(StringTable.lookup(1, 22));
        if (this.upgradeRequired) {
            items.addElement(StringTable.lookup(1, 111));
            if (mode != 0) {
                items.addElement(StringTable.lookup(1, 23));
            }
        } else {
            items.addElement(StringTable.lookup(1, 23));
        }

        // The tag "u" sends the answer to the upgrade branch of onDialogResult.
        ChoiceDialog dialog = ChoiceDialog.create(StringTable.lookup(1, 24), items, this, "u", this);
        Display.getDisplay(this.midlet).setCurrent(dialog);
        if (this.upgradeRequired) {
            // For a required upgrade the message joins the server's token and the current version;
            // with mode zero the generic notice below is skipped.
            MainMidlet.showInfoOn(StringTable.lookup(1, 109) + this.dataService.smvToken + StringTable.lookup(1, 110) + MainMidlet.version, dialog);
            if (mode == 0) {
                return;
            }
        }

        MainMidlet.showInfoOn(StringTable.lookup(1, 25) + StringTable.lookup(1, 26), dialog);
    }

    /**
     * Stores whether the upgrade is mandatory before the dialog is built, because both the option
     * list and the later answer depend on it.
     */
    public void promptUpgrade(boolean required) {
        this.upgradeRequired = required;
        this.showUpgradeDialog();
    }

    /**
     * One handler for every ChoiceDialog this screen opens, routed by the string tag. Return
     * target is the open detail form if there is one, otherwise this screen; backlight sleep is
     * cancelled only when no form is open.
     */
    public void onDialogResult(String label, int selection, ChoiceDialog dialog, Object tag) {
        int mode = BacklightFlasher.delayMillis;
        String operation = (String) tag;
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        if (target != this.activeDialog) {
            BacklightFlasher.getInstance().cancelSleep();
        }

        try {
            // Upgrade answer. Option 0 asks the platform to open upgradeUrl and then ends the
            // MIDlet. Declining a required upgrade clears the flag and shows a notice on
            // returnDisplay; declining an optional one reaches notifyDestroyed below.
            if (operation.equals("u")) {
                this.awaitingResponse = false;

                try {
                    if (0 == selection) {
                        this.midlet.platformRequest(MainMidlet.upgradeUrl);
                        if (mode == 0) {
                            this.midlet.notifyDestroyed();
                            return;
                        }
                    }

                    if (this.upgradeRequired) {
                        this.upgradeRequired = false;
                        MainMidlet.showInfoOn(StringTable.lookup(1, 112), this.returnDisplay);
                        if (mode == 0) {
                            return;
                        }
                    }

                    this.midlet.notifyDestroyed();
                    return;
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                    if (mode == 0) {
                        return;
                    }
                }
            }

            // Delete confirmation: option 0 goes back to the target. Any other option queues the
            // library action with callback 16 and shows this screen, so showNotify starts the
            // request and putPair case 16 reports the result.
            if (operation.equals("del")) {
                if (0 == selection) {
                    Display.getDisplay(this.midlet).setCurrent(target);
                    if (mode == 0) {
                        return;
                    }
                }

                String mediaItem = (String) this.currentList.elementAt(this.selectedIndex);
                this.markReset();
                this.setAction(MainMenu.library);
                this.setPendingCallback(16, this, MainMenu.library);
                Display.getDisplay(this.midlet).setCurrent(this);
                if (mode == 0) {
                    return;
                }
            }

            // Rating answer: option index 0..4 becomes rating 1..5; choosing the third option,
            // index 2, sends a rating of 3 for selectedIndex.
            if (operation.equals("r")) {
                this.requestRating(this.selectedIndex, selection + 1);
                if (mode == 0) {
                    return;
                }
            }

            // Adult check answer: option 0 records the confirmation in the static flag and retries
            // openDetails, which now passes checkAdultFlag; any other option returns to the
            // target.
            if (operation.equals("flag")) {
                if (0 == selection) {
                    over18Confirmed = true;
                    this.openDetails();
                    if (mode == 0) {
                        return;
                    }
                }

                Display.getDisplay(this.midlet).setCurrent(target);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Only clears the flag set by showUpgradeDialog, so a later null list can return to the start
     * screen again.
     */
    public void onDialogCancel(Object tag) {
        this.awaitingResponse = false;
    }

    /**
     * Fires the pending callback once, with the stored id and argument and the given value; with
     * no callback set the value is dropped.
     */
    public void deliverResult(String value) {
        if (this.pendingCallback != null) {
            ValueEncoder callback = this.pendingCallback;
            this.pendingCallback = null;
            callback.putPair(this.pendingCallbackId, this.pendingCallbackArg, value);
        }

    }

    /**
     * Takes one attribute out of the server response with HttpParser and shows it on the given
     * screen; also drops any pending title so it cannot label an unrelated list.
     */
    private void showMessage(String body, Displayable returnTo) {
        HttpParser.getHeaderValue(body, StringTable.lookup(1, 27));
        String message = HttpParser.getHeaderValue(body, StringTable.lookup(0, 120));
        this.pendingTitle = null;
        MainMidlet.showInfoOn(message, returnTo);
    }

    /**
     * Handles a command-style reply keyed by the list type that produced it and returns true once
     * a message has been shown. A null list returns false; with mode zero a null response does
     * too.
     */
    public boolean handleCommandResult(MediaItem resultList, String response) {
        int mode = BacklightFlasher.delayMillis;
        boolean handled = false;
        if (null != resultList && (null != response || mode != 0)) {
            switch (resultList.type) {
                // Type 13 first resets the channel selection target, then falls through to the
                // common handling of types 6, 7, 9 and 14 to 17.
                case 13:
                    ChannelSelectForm.resetTarget();
                case 6:
                case 7:
                case 9:
                case 14:
                case 15:
                case 16:
                case 17: {
                    // Puts back the list saved before the request. When a continuation is waiting
                    // it gets putValue and the method stops, so the message below is left to that
                    // continuation.
                    handled = true;
                    this.clearAction();
                    this.currentList = this.pendingList;
                    this.pendingList = null;
                    ValueEncoder callback = this.pendingCallback;
                    this.pendingCallback = null;
                    if (callback != null) {
                        callback.putValue(this.pendingCallbackId, this.pendingCallbackArg);
                        if (mode == 0) {
                            return handled;
                        }
                    }

                    this.refreshList();
                    this.activeDialog = null;
                    this.showMessage(response, this);
                    if (mode == 0) {
                        return handled;
                    }
                }
                // Types 19 to 21 show the message over the open detail form, or this screen when
                // there is none.
                case 19:
                case 20:
                case 21:
                    this.showMessage(response, this.currentDisplayable());
                    handled = true;
                    if (mode == 0) {
                        return handled;
                    }
                case 2:
                case 3:
                    // A "BCID" status from HttpParser sends the message to returnDisplay without
                    // rebuilding the list; any other status rebuilds the list and shows the
                    // message here.
                    if (HttpParser.statusValue.equals("BCID")) {
                        this.showMessage(response, this.returnDisplay);
                        handled = true;
                        if (mode == 0) {
                            return handled;
                        }
                    }

                    this.refreshList();
                    this.showMessage(response, this);
                    handled = true;
                    if (mode == 0) {
                        return handled;
                    }
                    break;
                default:
                    break;
            }

            // Types not listed above show the message on returnDisplay.
            this.showMessage(response, this.returnDisplay);
            handled = true;
        }

        return handled;
    }

    /**
     * Adopts a list without showing it. A null list resets to the start screen. The first type-1
     * list that holds exactly one entry is passed to the session with pending action 5 at index 0.
     */
    public void setCurrentList(MediaItem newList) {
        if (null == newList) {
            this.returnToStart();
            return;
        }

        this.currentList = newList;
        if (1 == newList.type && !this.categoryLoaded) {
            this.categoryLoaded = true;
            if (newList.size() == 1) {
                this.dataService.setPendingAction(5);
                this.dataService.setMenu(newList, 0);
            }
        }
    }

    /**
     * Main entry for loaded lists. It first handles a null list, then tags and titles the new
     * list, then picks one handler from the pending callback, the refresh flag, currentAction and
     * finally the list's type. Most branches end in refreshList or a message.
     */
    public void onListLoaded(MediaItem newList) {
        int mode = BacklightFlasher.delayMillis;
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        // A null list ends the action. A waiting callback gets putValue, for example putValue(11)
        // after a search; otherwise the screen returns to start unless the upgrade dialog is
        // awaiting an answer.
        if (null == newList) {
            if (this.currentAction != null) {
                this.currentAction = "";
                ValueEncoder callback = this.pendingCallback;
                this.pendingCallback = null;
                if (callback != null) {
                    callback.putValue(this.pendingCallbackId, this.pendingCallbackArg);
                    return;
                }
            }

            if (!this.awaitingResponse) {
                this.returnToStart();
            }

            return;
        }

        this.currentList = newList;
        // sortKey records which action produced the list; updateCommands, refreshList and goBack
        // read it later.
        this.currentList.sortKey = this.currentAction;
        titleSet: {
            // A title set by openChannel wins once; otherwise the description is a string-table
            // prefix followed by the action name.
            if (this.pendingTitle != null) {
                this.currentList.description = this.pendingTitle;
                this.pendingTitle = null;
                if (mode == 0) {
                    break titleSet;
                }
            }

            this.currentList.description = StringTable.lookup(1, 31) + this.currentAction;
        }

        // The first type-1 list marks categories as loaded. Callback id 1 is fired with null data,
        // and clearPendingCallback zeroes the id so the id-1 checks here and in showNotify cannot
        // match again.
        if (1 == newList.type) {
            this.categoryLoaded = true;
            if (1 == this.pendingCallbackId && this.pendingCallback != null) {
                ValueEncoder callback = this.pendingCallback;
                this.pendingCallback = null;
                callback.putPair(this.pendingCallbackId, this.pendingCallbackArg, null);
                this.clearPendingCallback();
                if (mode == 0) {
                    return;
                }
            }
        }

        // A refresh request made earlier is served now: without a login the login form opens with
        // callback 6 and loginCommand, so putPair later starts the main loader; with a login the
        // loader starts at once.
        if (this.refreshRequested) {
            this.refreshRequested = false;
            MainMenu mainMenu = this.midlet.getMainScreen();
            if (!LoginForm.loggedIn) {
                LoginForm loginForm = LoginForm.open(mainMenu);
                loginForm.setCallback(6, this, this.loginCommand);
                MainMidlet.showInfoOn(StringTable.lookup(2, 57), loginForm);
                if (mode == 0) {
                    return;
                }
            }

            mainMenu.startLoader();
            if (mode == 0) {
                return;
            }
        }

        if (1 == this.pendingCallbackId && this.pendingCallback != null) {
            ValueEncoder callback3 = this.pendingCallback;
            this.pendingCallback = null;
            callback3.putPair(this.pendingCallbackId, this.pendingCallbackArg, null);
            this.clearPendingCallback();
            if (mode == 0) {
                return;
            }
        }

        if (this.currentAction != null) {
            // Results of addToFavorites (notifications) and blockSender (locations) restore the
            // saved list. The message is the favorites notice, or the sender's name up to "@"
            // followed by the blocked notice.
            if (this.currentAction.equals(MainMenu.notifications) || this.currentAction.equals(MainMenu.locations)) {
                this.currentList = this.pendingList;
                noticeShown: {
                    if (this.currentAction.equals(MainMenu.notifications)) {
                        MainMidlet.showInfoOn(StringTable.lookup(1, 32), target);
                        if (mode == 0) {
                            break noticeShown;
                        }
                    }

                    MainMidlet.showInfoOn(HttpParser.beforeAt(this.sender) + StringTable.lookup(1, 33), target);
                }

                this.clearAction();
                this.refreshList();
                if (mode == 0) {
                    return;
                }
            }

            // Results of rejectItem, acceptItem, removeEntry and delete. The chosen row is removed
            // from the saved list locally; a bad index throws and is ignored. The action is then
            // reset to the list's own sortKey, and navigating is set while refreshing so "nav"
            // rows are left out.
            if (this.currentAction.equals(MainMenu.statistics) || this.currentAction.equals(MainMenu.groups) || this.currentAction.equals(MainMenu.calendar) || this.currentAction.equals(MainMenu.library)) {
                try {
                    this.pendingList.removeElementAt(this.selectedIndex);
                } catch (Exception e) {
                }

                this.currentList = this.pendingList;
                this.activeDialog = null;
                if (this.currentAction.equals(MainMenu.groups)) {
                    MainMidlet.showInfoOn(StringTable.lookup(1, 34), this);
                    if (mode != 0) {
                        MainMidlet.showInfoOn(StringTable.lookup(1, 35), this);
                    }
                } else {
                    MainMidlet.showInfoOn(StringTable.lookup(1, 35), this);
                }

                this.currentAction = this.currentList.sortKey;
                this.navigating = true;
                this.refreshList();
                this.navigating = false;
                if (mode == 0) {
                    return;
                }
            }

            // A search result that is a plain list is shown as it is.
            if (this.currentAction.equals(MainMenu.search)) {
                this.refreshList();
                if (mode == 0) {
                    return;
                }
            }

            // A report result only shows a notice on returnDisplay.
            if (this.currentAction.equals(MainMenu.syncDevice)) {
                MainMidlet.showInfoOn(StringTable.lookup(1, 36), this.returnDisplay);
                if (mode == 0) {
                    return;
                }
            }

            // Flag and unflag results (videoMode, audioMode) drop the row from the saved list
            // locally, show it again and confirm.
            if (this.currentAction.equals(MainMenu.videoMode) || this.currentAction.equals(MainMenu.audioMode)) {
                try {
                    this.pendingList.removeElementAt(this.selectedIndex);
                } catch (Exception e) {
                }

                this.currentList = this.pendingList;
                this.activeDialog = null;
                this.refreshList();
                MainMidlet.showInfoOn(StringTable.lookup(1, 114), this);
                if (mode == 0) {
                    return;
                }
            }

            // Feature and unfeature results (captureMode, captureFormat) are handled the same way
            // as flag results, with a fixed confirmation text.
            if (this.currentAction.equals(MainMenu.captureMode) || this.currentAction.equals(MainMenu.captureFormat)) {
                try {
                    this.pendingList.removeElementAt(this.selectedIndex);
                } catch (Exception e) {
                }

                this.currentList = this.pendingList;
                this.activeDialog = null;
                this.refreshList();
                MainMidlet.showInfoOn("Feat/unfeat requested", this);
                if (mode == 0) {
                    return;
                }
            }

            // The labelled blocks form a dispatch on newList.type: each case breaks out to the
            // block whose code follows it, so the handlers below run in reverse order of the
            // labels. Types 6, 7 and 13 to 17 reach the callback step first, 19 refreshes, 20 and
            // 21 restore and confirm, 2 and 4 refresh, and others refresh.
            done: {
                beforeOtherType: {
                    beforeType4: {
                        beforeType2: {
                            beforeType21: {
                                beforeType20: {
                                    beforeType19: {
                                        switch (newList.type) {
                                            case 1:
                                                listSelected: {
                                                    // A type-1 list that arrives during one of these
                                                    // actions is replaced by an empty list of the type
                                                    // that action needs: for example contactsList gives
                                                    // 15 and restore gives 19. With mode zero the
                                                    // session is then told to open it at index 0 with
                                                    // pending action 5.
                                                    if (this.currentAction.equals(MainMenu.signOut)) {
                                                        this.currentList = MediaItem.typeOf(6);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    if (this.currentAction.equals(MainMenu.albums)) {
                                                        this.currentList = MediaItem.typeOf(7);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    if (this.currentAction.equals(MainMenu.broadcast)) {
                                                        this.currentList = MediaItem.typeOf(13);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    if (this.currentAction.equals(MainMenu.refresh)) {
                                                        this.currentList = MediaItem.typeOf(14);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    if (this.currentAction.equals(MainMenu.contactsList)) {
                                                        this.currentList = MediaItem.typeOf(15);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    if (this.currentAction.equals(MainMenu.search)) {
                                                        this.currentList = MediaItem.typeOf(16);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    if (this.currentAction.equals(MainMenu.friends)) {
                                                        this.currentList = MediaItem.typeOf(17);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    if (this.currentAction.equals("Inbox")) {
                                                        this.currentList = MediaItem.typeOf(11);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    if (this.currentAction.equals(MainMenu.restore)) {
                                                        this.currentList = MediaItem.typeOf(19);
                                                        if (mode == 0) {
                                                            break listSelected;
                                                        }
                                                    }

                                                    // For the watch and album views a synthetic
                                                    // "Categories" channel owned by "admin" is appended;
                                                    // openListItem recognises that pair and builds the
                                                    // local category picker instead of asking the
                                                    // server. Any other action leaves the list unshown.
                                                    if (!this.currentAction.equals(MainMenu.watchVideo) && !this.currentAction.equals(MainMenu.viewAlbums)) {
                                                        break done;
                                                    }

                                                    this.currentList.addElement("<e n=\"Categories\" type=\"chan\" owner=\"admin\"/>");
                                                    this.refreshList();
                                                    if (mode == 0) {
                                                        break done;
                                                    }
                                                }

                                                this.dataService.setPendingAction(5);
                                                this.dataService.setMenu(this.currentList, 0);
                                                if (mode != 0) {
                                                    break;
                                                }

                                                break done;
                                            case 2:
                                                break beforeType2;
                                            case 4:
                                                break beforeType4;
                                            case 6:
                                            case 7:
                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                                break;
                                            case 19:
                                                break beforeType19;
                                            case 20:
                                                break beforeType20;
                                            case 21:
                                                break beforeType21;
                                            default:
                                                break beforeOtherType;
                                        }

                                        // Types 6, 7 and 13 to 17 pass the loaded list to the
                                        // waiting callback. For example setPendingCallback(14)
                                        // from a rename leads here with a type-17 list, then to
                                        // putPair case 14, which applies the new name; with no
                                        // callback the list is simply shown.
                                        ValueEncoder callback4 = this.pendingCallback;
                                        this.pendingCallback = null;
                                        if (callback4 != null) {
                                            callback4.putPair(this.pendingCallbackId, this.pendingCallbackArg, newList);
                                            if (mode == 0) {
                                                break done;
                                            }
                                        }

                                        this.refreshList();
                                        if (mode == 0) {
                                            break done;
                                        }
                                    }

                                    this.refreshList();
                                    if (mode == 0) {
                                        break done;
                                    }
                                }

                                // Type 20 is the reply to postComment: the saved list returns, the
                                // action ends and the comment confirmation is shown.
                                this.currentList = this.pendingList;
                                this.pendingList = null;
                                this.clearAction();
                                this.refreshList();
                                MainMidlet.showInfoOn(StringTable.lookup(1, 37), target);
                                if (mode == 0) {
                                    break done;
                                }
                            }

                            // Type 21 is the reply to requestRating: the saved list returns and
                            // the open detail form gets the new list so it can show the new
                            // rating.
                            this.currentList = this.pendingList;
                            this.pendingList = null;
                            this.clearAction();
                            this.refreshList();
                            if (this.activeDialog != null) {
                                this.activeDialog.refreshRating(newList);
                            }

                            MainMidlet.showInfoOn(StringTable.lookup(1, 38), target);
                            if (mode == 0) {
                                break done;
                            }
                        }

                        // For upload and favorites the newly shown list is also kept as
                        // pendingList, so goBack can empty it and then return to returnDisplay.
                        if (this.currentAction.equals(MainMenu.upload) || this.currentAction.equals(MainMenu.favorites)) {
                            this.pendingList = this.currentList;
                        }

                        this.refreshList();
                        if (mode == 0) {
                            break done;
                        }
                    }

                    this.refreshList();
                    if (mode == 0) {
                        break done;
                    }
                }

                this.refreshList();
            }

            if (mode == 0) {
                return;
            }
        }

        // Reached when currentAction is null, or when mode is non-zero and the branches above fell
        // through.
        this.refreshList();
    }

    /**
     * Also puts the scroll offset back to zero, so the next list opens at its first page.
     */
    public void markReset() {
        this.resetRequested = true;
        this.scrollOffset = 0;
    }

    /**
     * Replaces the menu with a single placeholder row under the loading title while a request is
     * out.
     */
    public void showLoading() {
        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
    }

    /**
     * Clearing actionPending lets the next showNotify start this action.
     */
    public void setAction(String actionName) {
        this.currentAction = actionName;
        this.actionPending = false;
    }

    /**
     * Ends the current action and drops the recipients and the filter picker that belonged to it.
     */
    public void clearAction() {
        this.currentAction = "";
        this.selectedRecipients = null;
        this.filterDialog = null;
    }

    public void setPendingCallback(int commandId, ValueEncoder requester, Object data) {
        this.pendingCallback = requester;
        this.pendingCallbackId = commandId;
        this.pendingCallbackArg = data;
    }

    /**
     * Zeroes only the id; callers set pendingCallback to null themselves before calling this.
     */
    public void clearPendingCallback() {
        this.pendingCallbackId = 0;
    }

    public void hideNotify() {
    }

    /**
     * A title queued in MainMidlet.nextTitle is used once and cleared; otherwise updateTitle
     * derives one from the list.
     */
    private void applyPendingTitle() {
        if (MainMidlet.nextTitle != null) {
            setTitle(MainMidlet.nextTitle);
            MainMidlet.nextTitle = null;
            if (BacklightFlasher.delayMillis == 0) {
                return;
            }
        }

        this.updateTitle();
    }

    public boolean isCategoryLoaded() {
        return this.categoryLoaded;
    }

    /**
     * Paired with resumeIfRequested, which runs showNotify once later.
     */
    public void markResumeRequested() {
        this.resumeRequested = true;
    }

    public void resumeIfRequested() {
        if (this.resumeRequested) {
            this.resumeRequested = false;
            showNotify();
        }

    }

    /**
     * Runs whenever the screen becomes visible and carries out deferred work, mostly in this
     * order: restore a saved menu, serve a refresh, fire callback id 1, act on a reset request,
     * and put back a detail form.
     */
    public void showNotify() {
        int mode = BacklightFlasher.delayMillis;
        BacklightFlasher flasher = BacklightFlasher.getInstance();
        // Backlight sleep is cancelled only when no detail form is open; openDetails requested
        // sleep for that form.
        if (null == this.activeDialog) {
            flasher.cancelSleep();
        }

        this.setTheme(MainMenu.activeTheme);
        if (null == this.savedState) {
        }

        titleSet: {
            if (!NetworkConnection.sending) {
                setTitle(homeTitle);
                if (mode == 0) {
                    break titleSet;
                }
            }

            if (this.currentList != null) {
                setTitle(this.currentList.description);
            }
        }

        if (this.reloadPending) {
            this.reloadPending = false;
        }

        // A restore flagged in NextState takes priority: the session restores its menu and, with
        // mode zero, nothing else runs.
        if (NextState.pendingRestore) {
            NextState.pendingRestore = false;
            SessionManager.getInstance().restoreMenu();
            if (mode == 0) {
                return;
            }
        }

        if (this.categoryLoaded) {
            // Same refresh handling as in onListLoaded, except that the login form is shown
            // directly instead of under an info message.
            if (this.refreshRequested) {
                this.refreshRequested = false;
                MainMenu mainMenu = this.midlet.getMainScreen();
                if (!LoginForm.loggedIn) {
                    LoginForm loginForm = LoginForm.open(mainMenu);
                    loginForm.setCallback(6, this, this.loginCommand);
                    Display.getDisplay(this.midlet).setCurrent(loginForm);
                    if (mode == 0) {
                        return;
                    }
                }

                mainMenu.startLoader();
                if (mode == 0) {
                    return;
                }
            }

            if (1 == this.pendingCallbackId && this.pendingCallback != null) {
                ValueEncoder callback = this.pendingCallback;
                this.pendingCallback = null;
                callback.putPair(this.pendingCallbackId, this.pendingCallbackArg, null);
                this.clearPendingCallback();
            }
        }

        // Reset handling. Before categories are loaded the session is started instead. Saved body
        // bytes are given to the session first; with callback id 3 a fresh type-1 list is opened,
        // otherwise the session reopens with a null list.
        if (this.resetRequested) {
            this.resetRequested = false;
            if (!this.categoryLoaded) {
                this.ensureLoaded();
                if (mode == 0) {
                    return;
                }
            }

            if (this.savedState != null) {
                SessionManager session = SessionManager.getInstance();
                session.setPendingBody(this.savedState);
                this.savedState = null;
                switch (this.pendingCallbackId) {
                    case 3: {
                        this.currentList = MediaItem.typeOf(1);
                        session.openMenuByIndex(this.currentList, 0, this);
                        if (mode != 0) {
                            break;
                        }

                        return;
                    }
                    default:
                        break;
                }

                session.openMenuByIndex(null, 0, this);
                if (mode == 0) {
                    return;
                }
            }

            // Starts the request for the current action once. Worked example: blockSender calls
            // setAction(locations) and markReset, this block maps the action, sets actionPending,
            // shows the placeholder and calls openMenuByIndex, and the result later arrives in
            // onListLoaded's locations branch.
            if (this.currentAction != null && !this.actionPending) {
                listChosen: {
                    if (this.currentList != null) {
                        // A list of type 2, 3 or 4 that is being left is kept as pendingList so
                        // result handlers and goBack can bring it back.
                        if (this.currentList.type == 2 || this.currentList.type == 4 || this.currentList.type == 3) {
                            this.pendingList = this.currentList;
                        }

                        // The watch and album views start from one synthetic type-1 entry built
                        // from string-table parts, masterUrl and altPort.
                        if (this.currentAction.equals(MainMenu.watchVideo) || this.currentAction.equals(MainMenu.viewAlbums)) {
                            this.currentList = MediaItem.typeOf(1);
                            this.currentList.removeAllElements();
                            this.currentList.addElement(StringTable.lookup(1, 39) + MainMidlet.masterUrl + StringTable.lookup(1, 40) + MainMidlet.altPort + StringTable.lookup(1, 41));
                            if (mode == 0) {
                                break listChosen;
                            }
                        }
                    }

                    if (this.currentAction.equals(MainMenu.watchVideo) || this.currentAction.equals(MainMenu.viewAlbums)) {
                        this.currentList = MediaItem.typeOf(1);
                        this.currentList.removeAllElements();
                        this.currentList.addElement(StringTable.lookup(1, 39) + MainMidlet.masterUrl + StringTable.lookup(1, 40) + MainMidlet.altPort + StringTable.lookup(1, 41));
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    // Each remaining action maps to a fixed list type: for example favorites to 9,
                    // cache to 12, library to 18, and both transfer and syncDevice to 21. The
                    // search list also gets its sortKey and forgets any saved list.
                    if (this.currentAction.equals(MainMenu.signOut)) {
                        this.currentList = MediaItem.typeOf(6);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.refresh)) {
                        this.currentList = MediaItem.typeOf(14);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.albums)) {
                        this.currentList = MediaItem.typeOf(7);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.broadcast)) {
                        this.currentList = MediaItem.typeOf(13);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.sharedZone)) {
                        this.currentList = MediaItem.typeOf(8);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.favorites)) {
                        this.currentList = MediaItem.typeOf(9);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.upload) || this.currentAction.equals(MainMenu.myStuff)) {
                        this.currentList = MediaItem.typeOf(10);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals("Inbox")) {
                        this.currentList = MediaItem.typeOf(11);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.viewAlbums)) {
                        this.currentList = MediaItem.typeOf(1);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.cache)) {
                        this.currentList = MediaItem.typeOf(12);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.contactsList)) {
                        this.currentList = MediaItem.typeOf(15);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.search)) {
                        this.currentList = MediaItem.typeOf(16);
                        this.currentList.sortKey = this.currentAction;
                        this.pendingList = null;
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.friends)) {
                        this.currentList = MediaItem.typeOf(17);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.library)) {
                        this.currentList = MediaItem.typeOf(18);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.restore)) {
                        this.currentList = MediaItem.typeOf(19);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.backup)) {
                        this.currentList = MediaItem.typeOf(20);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.transfer)) {
                        this.currentList = MediaItem.typeOf(21);
                        if (mode == 0) {
                            break listChosen;
                        }
                    }

                    if (this.currentAction.equals(MainMenu.syncDevice)) {
                        this.currentList = MediaItem.typeOf(21);
                    }
                }

                // If no action matched, currentList keeps its earlier value and that list is
                // requested again; only a null list stops here.
                if (null == this.currentList && mode == 0) {
                    return;
                }

                this.currentList.description = StringTable.lookup(1, 31) + this.currentAction;
                this.actionPending = true;
                SessionManager session = SessionManager.getInstance();
                session.setPendingBody(null);
                this.showLoading();
                session.openMenuByIndex(this.currentList, 0, this);
                if (mode == 0) {
                    return;
                }
            }
        }

        // Puts the detail form back on screen after another display covered it, and asks the
        // backlight for sleep again.
        if (this.displayPending) {
            this.displayPending = false;
            if (this.activeDialog != null) {
                flasher.requestSleep();
                Display.getDisplay(this.midlet).setCurrent(this.activeDialog);
            }
        }

    }

    /**
     * Shows one comment as an alert with the author (the part before "@"), the "ct" value and the
     * text. A row with no comment text is ignored, and any failure, such as a bad index, is
     * swallowed.
     */
    private void showComment() {
        try {
            String mediaItem = (String) this.currentList.elementAt(this.selectedIndex);
            String commentText = HttpParser.unescapeXml(HttpParser.getHeaderValue(mediaItem, StringTable.lookup(1, 42)));
            if (null == commentText) {
                return;
            }

            String authorLine = StringTable.lookup(1, 43) + HttpParser.beforeAt(HttpParser.getHeaderValue(mediaItem, StringTable.lookup(1, 44))) + "\n";
            String dateText = StringTable.lookup(1, 45) + HttpParser.getHeaderValue(mediaItem, "ct") + "\n";
            ErrorAlert alert = new ErrorAlert(StringTable.lookup(1, 46), authorLine + dateText + commentText, ClipDetailsForm.currentImage, this);
            BacklightFlasher.getInstance().requestSleep();
            Display.getDisplay(this.midlet).setCurrent(alert);
        } catch (Exception e) {
        }

    }

    /**
     * Handles a tap on a menu row. Link rows go to the platform, paging rows request another page,
     * two fixed labels open the admin notice and the login form, and all other rows dispatch by
     * list type and entry type to open a sub-list, a comment, the clip details or a waiting
     * callback.
     */
    public void handleAction(Action item) {
        int mode = BacklightFlasher.delayMillis;
        String label = item.getLabel();
        if (null != label || mode != 0) {
            // platformRequest returning true means the MIDlet must exit before the platform can
            // handle the URL, so it exits here. Otherwise setCurrent(null) asks MIDP to move the
            // application to the background.
            if (item.url != null) {
                try {
                    if (this.midlet.platformRequest(item.url)) {
                        this.midlet.notifyDestroyed();
                        if (mode == 0) {
                            return;
                        }
                    }

                    Display.getDisplay(this.midlet).setCurrent(null);
                    return;
                } catch (Exception e) {
                    if (mode == 0) {
                        return;
                    }
                }
            }

            // Placeholder rows ("<Empty>" and emptyMarker) do nothing.
            if (!label.equals(emptyMarker) && (!label.equals("<Empty>") || mode != 0)) {
                // Paging rows: the list's rating, the start of the page, becomes the scroll
                // offset, and the selected row index is sent to the session, which loads the
                // neighbouring page.
                if (label.startsWith(MainMenu.guide) || label.startsWith(MainMenu.tutorial)) {
                    setTitle(loadingTitle);
                    this.clearMenu();
                    this.addAction(new Action(this, emptyMarker));
                    this.layoutItems();
                    repaint();
                    this.dataService.setPendingBody(null);
                    this.scrollOffset = this.currentList.rating;
                    this.dataService.openMenuByIndex(this.currentList, this.selectedIndex, this);
                    if (mode == 0) {
                        return;
                    }
                }

                if (label.equals(notifyLabel)) {
                    LoginForm.adminFlag = true;
                    MainMidlet.showInfo(StringTable.lookup(1, 47));
                    if (mode == 0) {
                        return;
                    }
                }

                if (label.equals(accountLabel)) {
                    LoginForm loginForm = LoginForm.open(this);
                    Display.getDisplay(this.midlet).setCurrent(loginForm);
                    if (mode == 0) {
                        return;
                    }
                }

                // Remembers the row and, when the entry has the string-table URL attribute, keeps
                // it unescaped in currentSubject before dispatching by list type.
                if (null != this.currentList || mode != 0) {
                    this.lastIndex = this.selectedIndex;
                    String entryUrl = HttpParser.unescapeXml(this.currentList.getAttribute(StringTable.lookup(1, 48), this.selectedIndex));
                    if (entryUrl != null) {
                        this.currentSubject = entryUrl;
                    }

                    String entryType = this.currentList.getAttribute(StringTable.lookup(1, 49), this.selectedIndex);
                    beforeCallback: {
                        beforeOpen: {
                            // Types 1, 3, 9, 16 and 19 skip the callback check; 2, 4 and 10 first
                            // offer the row to callback id 3; 12 hands the label straight to the
                            // waiting callback; unlisted types ignore the tap.
                            switch (this.currentList.type) {
                                case 1:
                                case 3:
                                case 9:
                                case 16:
                                case 19:
                                    break beforeOpen;
                                case 2:
                                case 4:
                                case 10:
                                    break;
                                // In types 8 and 11 a non-channel entry opens the clip details. A
                                // channel entry is copied into a one-entry type-2 list that keeps
                                // the old description and sortKey, with the old list saved for
                                // back.
                                case 8:
                                case 11:
                                    if (entryType != null) {
                                        if (!entryType.equals("chan")) {
                                            this.sharedUrl = this.currentList.getAttribute(StringTable.lookup(1, 50), this.selectedIndex);
                                            this.openIfAllowed();
                                            if (mode == 0) {
                                                return;
                                            }
                                        }

                                        this.pendingList = this.currentList;
                                        this.currentList = MediaItem.typeOf(2);
                                        this.currentList.removeAllElements();
                                        this.currentList.addElement(this.pendingList.elementAt(this.selectedIndex));
                                        this.currentList.description = this.pendingList.description;
                                        this.currentList.sortKey = this.pendingList.sortKey;
                                        this.openListItem(this.currentList, 0);
                                        if (mode != 0) {
                                            break;
                                        }

                                        return;
                                    }
                                    break;
                                case 12:
                                    break beforeCallback;
                                default:
                                    return;
                            }

                            if (3 == this.pendingCallbackId && this.pendingCallback != null) {
                                ValueEncoder callback = this.pendingCallback;
                                this.pendingCallback = null;
                                callback.putPair(this.pendingCallbackId, this.pendingCallbackArg, label);
                                if (mode == 0) {
                                    return;
                                }
                            }
                        }

                        // A search that has reached a type-4 list copies it into pendingList, as
                        // type 3 when the saved list was type 2 and as type 2 otherwise, so goBack
                        // can walk back through the search levels.
                        if (this.currentAction.equals(MainMenu.search) && this.currentList.type == 4) {
                            if (this.pendingList != null && this.pendingList.type == 2) {
                                this.pendingList = MediaItem.typeOf(3);
                                if (mode != 0) {
                                    this.pendingList = MediaItem.typeOf(2);
                                }
                            } else {
                                this.pendingList = MediaItem.typeOf(2);
                            }

                            this.pendingList.copyFrom(this.currentList);
                        }

                        // Channel and category entries open as sub-lists and comment entries show
                        // as alerts; all other entries, or a missing entry type, open the clip
                        // details.
                        if (entryType != null) {
                            if (entryType.equals("chan")) {
                                this.openListItem(this.currentList, this.selectedIndex);
                                if (mode == 0) {
                                    return;
                                }
                            }

                            if (entryType.equals("cat")) {
                                this.openListItem(this.currentList, this.selectedIndex);
                                if (mode == 0) {
                                    return;
                                }
                            }

                            if (entryType.equals("cmt")) {
                                this.showComment();
                                if (mode == 0) {
                                    return;
                                }
                            }
                        }

                        this.sharedUrl = this.currentList.getAttribute(StringTable.lookup(1, 50), this.selectedIndex);
                        this.openIfAllowed();
                        if (mode == 0) {
                            return;
                        }
                    }

                    ValueEncoder callback = this.pendingCallback;
                    this.pendingCallback = null;
                    callback.putPair(this.pendingCallbackId, this.pendingCallbackArg, label);
                }
            }
        }

    }

    /**
     * Display.callSerially runs the task on the UI event thread after the events already queued.
     */
    public final void postTask(Runnable task) {
        this.display.callSerially(task);
    }

    /**
     * Chooses a title when the list has no description. Every branch below uses currentAction when
     * it is non-null, including the empty string that clearAction leaves; otherwise type 2, 3, 9
     * and 11 lists use their own string-table titles, and type 1 uses the home or loading title or
     * MainMidlet.community.
     */
    private void updateTitle() {
        int mode = BacklightFlasher.delayMillis;
        if (null == this.currentList) {
            return;
        }

        if (this.currentList.description != null) {
            setTitle(this.currentList.description);
            return;
        }

        beforeOtherType: {
            beforeType9: {
                beforeType11: {
                    beforeType3: {
                        switch (this.currentList.type) {
                            case 1:
                                break;
                            case 2:
                                if (this.currentAction != null) {
                                    setTitle(this.currentAction);
                                    if (mode == 0) {
                                        return;
                                    }
                                }

                                setTitle(StringTable.lookup(1, 51));
                                if (mode != 0) {
                                    break;
                                }

                                return;
                            case 3:
                                break beforeType3;
                            case 9:
                                break beforeType9;
                            case 11:
                                break beforeType11;
                            default:
                                break beforeOtherType;
                        }

                        if (this.currentAction != null) {
                            setTitle(this.currentAction);
                            if (mode == 0) {
                                return;
                            }
                        }

                        // Only one solution string gets the home title, or the loading title
                        // during a send; every other solution shows the community name.
                        if (MainMidlet.solution.equals("revnxlife")) {
                            if (NetworkConnection.sending) {
                                setTitle(loadingTitle);
                                if (mode == 0) {
                                    return;
                                }
                            }

                            setTitle(homeTitle);
                            if (mode == 0) {
                                return;
                            }
                        }

                        setTitle(MainMidlet.community);
                        if (mode == 0) {
                            return;
                        }
                    }

                    if (this.currentAction != null) {
                        setTitle(this.currentAction);
                        if (mode == 0) {
                            return;
                        }
                    }

                    setTitle(StringTable.lookup(1, 52));
                    if (mode == 0) {
                        return;
                    }
                }

                setTitle(StringTable.lookup(1, 53));
                if (mode == 0) {
                    return;
                }
            }

            setTitle(StringTable.lookup(1, 54));
            if (mode == 0) {
                return;
            }
        }

        if (this.currentAction != null) {
            setTitle(this.currentAction);
        }

    }

    /**
     * Builds the menu label for a comment row: the author up to "@", a separator, then the text.
     * Text longer than 50 characters is cut to its first 49; a comment of exactly 50 characters
     * stays whole. Returns null when the row has no comment.
     */
    private String buildCommentLabel(String root) {
        String result = null;
        String commentText = HttpParser.getHeaderValue(root, StringTable.lookup(1, 42));
        if (null == commentText) {
            return null;
        }

        commentText = HttpParser.unescapeXml(commentText);
        result = HttpParser.beforeAt(HttpParser.getHeaderValue(root, StringTable.lookup(1, 44))) + StringTable.lookup(1, 55);
        if (commentText.length() > 50) {
            result = result + commentText.substring(0, 49);
            if (BacklightFlasher.delayMillis == 0) {
                return result;
            }
        }

        result = result + commentText;
        return result;
    }

    /**
     * Remove-entry is offered only on lists that came from Inbox, sharedZone or favorites, judged
     * by the list's sortKey; every other list has it removed. With mode zero a list without a
     * sortKey is left alone.
     */
    private void updateCommands() {
        int mode = BacklightFlasher.delayMillis;
        if (null != this.currentList && (null != this.currentList.sortKey || mode != 0)) {
            if (this.currentList.sortKey.equals("Inbox")) {
                addCommand(this.removeEntryCommand);
                if (mode == 0) {
                    return;
                }
            }

            if (this.currentList.sortKey.equals(MainMenu.sharedZone)) {
                addCommand(this.removeEntryCommand);
                if (mode == 0) {
                    return;
                }
            }

            if (this.currentList.sortKey.equals(MainMenu.favorites)) {
                addCommand(this.removeEntryCommand);
                if (mode == 0) {
                    return;
                }
            }

            removeCommand(this.removeEntryCommand);
        }
    }

    /**
     * Rebuilds the whole menu from currentList: an optional upgrade check, the title, one Action
     * per entry with label, icon, colour and permissions, then the selection restore and command
     * cleanup.
     */
    public void refreshList() {
        int mode = BacklightFlasher.delayMillis;
        boolean toggle = true;
        // Offers an upgrade once when the server reports a newer version.
        if ((!this.upgradeChecked || mode != 0)
                && (this.dataService.smvRetry == null || this.dataService.smvRetry.equals("") || this.dataService.smvRetry.indexOf(MainMidlet.versionLabel) != -1 || mode != 0)
                && this.dataService.smvToken != null) {
            // The flag is set before the comparison, so the check runs at most once per screen.
            // compareTo compares strings, not numbers: "1.10" sorts below "1.9" because '1' comes
            // before '9'.
            this.upgradeChecked = true;
            if (this.dataService.smvToken.compareTo(MainMidlet.version) > 0) {
                this.promptUpgrade(true);
                return;
            }
        }

        // Menu rows and per-item commands are cleared first; addDefaultCommands adds them back
        // only for a real list.
        this.clearMenu();
        this.removeAllCommands();

        listBuilt: {
            try {
                this.applyPendingTitle();
                Image dotBlue = null;
                Image dotRed = null;
                Image arrowNext = null;
                Image arrowPrev = null;
                Image commentIcon = null;

                // The icons are loaded again on every refresh. A failed load leaves that image and
                // all later ones null, and the list is still built.
                try {
                    dotBlue = Image.createImage("/bluedot.png");
                    dotRed = Image.createImage("/reddot.png");
                    arrowNext = Image.createImage("/arrownext.png");
                    arrowPrev = Image.createImage("/arrowprev.png");
                    commentIcon = Image.createImage("/comment.png");
                } catch (Exception e) {
                }

                // No list: one placeholder row under the loading or home title.
                if (null == this.currentList) {
                    if (NetworkConnection.sending) {
                        setTitle(loadingTitle);
                        if (mode != 0) {
                            setTitle(homeTitle);
                        }
                    } else {
                        setTitle(homeTitle);
                    }

                    this.addAction(new Action(this, emptyMarker));
                    if (mode == 0) {
                        break listBuilt;
                    }
                }

                // Unless the solution string matches, a type-1 list with a single entry shows only
                // the placeholder; setCurrentList hands such lists straight to the session.
                if (!MainMidlet.solution.equals("revnxlife") && 1 == this.currentList.type && this.currentList.size() == 1) {
                    this.addAction(new Action(this, emptyMarker));
                    if (mode == 0) {
                        break listBuilt;
                    }
                }

                this.addDefaultCommands();
                Image thumbnail = null;

                // Each entry becomes one row. Its label is the unescaped name, extended with
                // owner, date, size and rating, and its icon, colour and permission bits come from
                // the entry's attributes.
                for (int i = 0; i < this.currentList.size(); ++i) {
                    String title = HttpParser.unescapeXml(this.currentList.getName(i));
                    String mediaItem = (String) this.currentList.elementAt(i);
                    String recordType = this.currentList.getAttribute(StringTable.lookup(1, 49), i);
                    String visibility = this.currentList.getAttribute(StringTable.lookup(1, 56), i);
                    String mediaType = this.currentList.getAttribute(StringTable.lookup(1, 57), i);
                    // An entry without a type attribute removes the item commands and, with mode
                    // zero, ends the loop; the rows already added stay.
                    if (null == recordType) {
                        this.removeAllCommands();
                        if (mode == 0) {
                            break;
                        }
                    }

                    // While navigating is set (only during onListLoaded's removal refresh), "nav"
                    // entries are left out.
                    if (!this.navigating || !recordType.equals("nav") || mode != 0) {
                        // Other users' items get an owner prefix, the owner value up to "@",
                        // except in the favorites view.
                        String ownerDisplay = HttpParser.beforeAt(HttpParser.getHeaderValue(mediaItem, StringTable.lookup(1, 58)));
                        if (ownerDisplay != null && !this.currentAction.equals(MainMenu.favorites)) {
                            title = StringTable.lookup(1, 59) + ownerDisplay + StringTable.lookup(1, 55) + title;
                        }

                        // When an entry carries width and height, a thumbnail is cut from the
                        // list's shared thumbnail data. A non-numeric value throws, and the outer
                        // catch ends the build with the rows made so far.
                        if (mediaItem.indexOf(StringTable.lookup(1, 60)) != -1) {
                            String sizeWidth = HttpParser.getHeaderValue(mediaItem, StringTable.lookup(1, 60));
                            String sizeHeight = HttpParser.getHeaderValue(mediaItem, StringTable.lookup(1, 61));
                            if (null != sizeWidth && null != sizeHeight) {
                                int width = Integer.parseInt(sizeWidth);
                                int height = Integer.parseInt(sizeHeight);
                                if (0 != height || mode != 0) {
                                    thumbnail = HttpParser.createImage(this.currentList.thumbnail, width, height);
                                }
                            }
                        }

                        titleDone: {
                            if (recordType.equals("cmt")) {
                                title = this.buildCommentLabel(mediaItem);
                                if (mode == 0) {
                                    break titleDone;
                                }
                            }

                            // For photos the byte size is added in whole kilobytes: 204800 becomes
                            // "200K" after the date. Sizes under 1024 give 0 and are not shown,
                            // and a missing date leaves only the size.
                            String recordDate = HttpParser.getHeaderValue(mediaItem, StringTable.lookup(1, 62));
                            if (mediaType != null && mediaType.equals("photo")) {
                                String mediaSize = HttpParser.getHeaderValue(mediaItem, StringTable.lookup(1, 63));
                                int kbSize = -1;

                                try {
                                    if (mediaSize != null) {
                                        kbSize = Integer.parseInt(mediaSize) / 1024;
                                    }
                                } catch (Exception e) {
                                }

                                if (kbSize > 0) {
                                    sizePrefix: {
                                        if (null == recordDate) {
                                            recordDate = "";
                                            if (mode == 0) {
                                                break sizePrefix;
                                            }
                                        }

                                        recordDate = recordDate + " ";
                                    }

                                    recordDate = recordDate + kbSize + "K";
                                }
                            }

                            if (recordDate != null) {
                                title = title + ", " + recordDate;
                            }

                            // A rating that is empty or starts with "0" is omitted. "3.7" is cut
                            // to "3". A value with no "." makes substring throw, and it is kept
                            // whole. Ratings starting with "1", including "10", take suffix 65;
                            // all others take suffix 66.
                            String ratingText = HttpParser.getHeaderValue(mediaItem, StringTable.lookup(1, 64));
                            if (ratingText != null && !ratingText.equals("") && !ratingText.startsWith("0")) {
                                String ratingTrimmed = null;

                                try {
                                    ratingTrimmed = ratingText.substring(0, ratingText.indexOf("."));
                                } catch (Exception e) {
                                }

                                if (ratingTrimmed != null) {
                                    ratingText = ratingTrimmed;
                                }

                                if (ratingText.startsWith("1")) {
                                    title = title + ", " + ratingText + StringTable.lookup(1, 65);
                                    if (mode == 0) {
                                        break titleDone;
                                    }
                                }

                                title = title + ", " + ratingText + StringTable.lookup(1, 66);
                            }
                        }

                        // Bit 2 marks private entries for the Action row.
                        int permissions = 0;
                        int itemColor = -1;
                        if (visibility != null && visibility.equals("pri")) {
                            permissions |= 2;
                        }

                        // Channel names get a trailing "/" and are highlighted when they are photo
                        // channels or sit in the album view's type-1 list. jpg and jpeg entries
                        // are highlighted too, and the photo check below overrides all of these.
                        colorChosen: {
                            if (recordType != null) {
                                if (recordType.equals("chan")) {
                                    title = title + "/";
                                    if (mediaType != null && mediaType.equals("photo")) {
                                        itemColor = MainMenu.highlightColor;
                                        if (mode == 0) {
                                            break colorChosen;
                                        }
                                    }

                                    if (1 != this.currentList.type || !this.currentList.sortKey.equals(MainMenu.viewAlbums)) {
                                        break colorChosen;
                                    }

                                    itemColor = MainMenu.highlightColor;
                                    if (mode == 0) {
                                        break colorChosen;
                                    }
                                }

                                if (recordType.equals("jpg") || recordType.equals("jpeg")) {
                                    itemColor = MainMenu.highlightColor;
                                }
                            }
                        }

                        if (mediaType != null && mediaType.equals("photo")) {
                            itemColor = MainMenu.highlightColor;
                        }

                        Action listItem;
                        if (null == thumbnail) {
                            // Next-page row: with the list's timestamp as total, the label shows
                            // the next ten. For example, rating 20 and total 35 give start 31 and
                            // end 40, capped to "31-35 of 35".
                            if (title.indexOf(MainMenu.guide) != -1) {
                                if (this.currentList.timestamp > 0L) {
                                    long startIndex = this.currentList.rating + 10 + 1;
                                    long endIndex = startIndex + 10L - 1L;
                                    if (endIndex > this.currentList.timestamp) {
                                        endIndex = this.currentList.timestamp;
                                    }

                                    String label = title + " " + startIndex + "-" + endIndex;
                                    title = label + " of " + this.currentList.timestamp;
                                }

                                listItem = new Action(this, title, arrowNext);
                                listItem.setNavigation(true);
                            } else if (title.indexOf(MainMenu.tutorial) != -1) {
                                // Previous-page row: from rating 10 on, the label shows the page
                                // ending at rating, so rating 20 gives "11-20".
                                if (this.currentList.rating >= 10) {
                                    title = title + " " + (this.currentList.rating - 10 + 1) + "-" + this.currentList.rating;
                                }

                                listItem = new Action(this, title, arrowPrev);
                                listItem.setNavigation(true);
                            } else if (recordType.equals("cmt")) {
                                listItem = new Action(this, title, commentIcon, permissions, itemColor);
                            } else {
                                // Plain rows alternate blue and red dots; toggle only flips on
                                // these rows, so paging, comment and thumbnail rows do not break
                                // the pattern.
                                if (toggle) {
                                    listItem = new Action(this, title, dotBlue, permissions, itemColor);
                                } else {
                                    listItem = new Action(this, title, dotRed, permissions, itemColor);
                                }

                                toggle = !toggle;
                            }
                        } else {
                            listItem = new Action(this, title, thumbnail, permissions, itemColor);
                            // A thumbnail is used by one row only, then cleared so the next entry
                            // starts without one.
                            thumbnail = null;
                        }

                        this.addAction(listItem);
                    }

                    if (mode != 0) {
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        this.layoutItems();
        if (this.currentList != null) {
            // cachedCount holds the index commandAction last saw, so stepping selectNext that many
            // times brings the selection back to the same row after a rebuild.
            for (int i = 0; i < this.currentList.cachedCount; ++i) {
                this.selectNext();
                if (mode != 0) {
                    break;
                }
            }

            if (this.currentList.size() == 0) {
                this.removeAllCommands();
            }
        }

        repaint();
        this.pathStack.removeAllElements();
        this.pathStack.addElement("/");
        currentPath = null;
    }

    /**
     * Forgets the list, clears the session's reply and rewinds its state before returning to the
     * caller's screen.
     */
    public void returnToStart() {
        this.currentList = null;
        this.dataService.setReply(null, null);
        this.dataService.rewindState();
        Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
    }

    /**
     * Back navigation. The session state is rewound first, then the previous view is chosen from
     * currentAction, pendingList and the list type. Any exception falls back to returnDisplay.
     */
    public void goBack() {
        int mode = BacklightFlasher.delayMillis;
        boolean sameList = false;

        try {
            this.dataService.rewindState();
            this.addDefaultCommands();
            // Thumbnail data of the list being left is dropped unless that list is the one kept in
            // pendingList.
            if (this.currentList != null && this.currentList != this.pendingList) {
                this.currentList.thumbnail = null;
            }

            if (this.currentAction != null) {
                // Search walks back one level to the saved list. When both lists share a URL and
                // the saved one is type 3, a new type-2 list is shown instead. With nothing saved
                // the filter picker, or else returnDisplay, comes back.
                if (this.currentAction.equals(MainMenu.search)) {
                    if (this.pendingList != null && this.currentList != this.pendingList) {
                        if (this.currentList.url != null && this.currentList.url.equals(this.pendingList.url)) {
                            sameList = true;
                        }

                        this.currentList = this.pendingList;
                        switch (this.pendingList.type) {
                            case 3:
                                this.pendingList = MediaItem.typeOf(2);
                                if (sameList) {
                                    this.currentList = this.pendingList;
                                    if (mode != 0) {
                                        this.pendingList = null;
                                    }
                                }
                                break;
                            default:
                                this.pendingList = null;
                                break;
                        }

                        this.refreshList();
                        return;
                    }

                    if (this.filterDialog != null) {
                        Display.getDisplay(this.midlet).setCurrent(this.filterDialog);
                        if (mode == 0) {
                            return;
                        }
                    }

                    Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                    return;
                }

                if (!this.currentAction.equals(MainMenu.watchVideo) && !this.currentAction.equals(MainMenu.viewAlbums)) {
                    backHandled: {
                        // Back from the cache view fires the pending continuation with putValue,
                        // and from comments (restore) it brings the saved list back and ends the
                        // action.
                        if (this.currentAction.equals(MainMenu.cache)) {
                            ValueEncoder callback = this.pendingCallback;
                            this.pendingCallback = null;
                            callback.putValue(this.pendingCallbackId, this.pendingCallbackArg);
                            if (mode == 0) {
                                break backHandled;
                            }
                        }

                        if (this.currentAction.equals(MainMenu.restore)) {
                            this.currentList = this.pendingList;
                            this.pendingList = null;
                            this.clearAction();
                            this.refreshList();
                            if (mode == 0) {
                                break backHandled;
                            }
                        }

                        // Inbox and sharedZone return to the saved list, or to returnDisplay with
                        // the action ended when none was saved.
                        if (this.currentAction.equals("Inbox") || this.currentAction.equals(MainMenu.sharedZone)) {
                            this.currentList = this.pendingList;
                            this.pendingList = null;
                            if (null == this.currentList) {
                                this.clearAction();
                                Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                                if (mode == 0) {
                                    break backHandled;
                                }
                            }

                            this.refreshList();
                            if (mode == 0) {
                                break backHandled;
                            }
                        }

                        // Upload and favorites empty the list being left, then show the saved
                        // list. They go to returnDisplay when the saved list is missing, empty or
                        // type 1.
                        if (this.currentAction.equals(MainMenu.upload) || this.currentAction.equals(MainMenu.favorites)) {
                            if (null == this.currentList) {
                                Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                                if (mode == 0) {
                                    break backHandled;
                                }
                            }

                            this.currentList.removeAllElements();
                            if (this.currentList != this.pendingList) {
                                this.currentList = this.pendingList;
                                if (null == this.currentList || this.currentList.size() == 0 || this.currentList.type == 1) {
                                    Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                                    if (mode == 0) {
                                        break backHandled;
                                    }
                                }

                                this.refreshList();
                                if (mode == 0) {
                                    break backHandled;
                                }
                            }
                        }

                        if (this.currentAction.equals(MainMenu.sharedZone)) {
                            this.currentList.removeAllElements();
                        }

                        Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                    }

                    // After these branches an open detail form is shown again on top, with
                    // backlight sleep requested for it.
                    if (this.activeDialog != null) {
                        BacklightFlasher.getInstance().requestSleep();
                        Display.getDisplay(this.midlet).setCurrent(this.activeDialog);
                    }

                    return;
                }
            }

            if (null == this.currentList) {
                Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                return;
            }

            // With no special action: type 1 goes to returnDisplay. Type 2 shows the type-1 list
            // unless its first entry has an "a" attribute. Types 3 and 4 show the saved list or
            // the type-2 list, going to returnDisplay when that list is empty. Other types go to
            // returnDisplay.
            beforeOtherType: {
                beforeType3: {
                    switch (this.currentList.type) {
                        case 1:
                            Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                            if (mode != 0) {
                                break;
                            }

                            return;
                        case 2:
                            break;
                        case 3:
                        case 4:
                            break beforeType3;
                        default:
                            break beforeOtherType;
                    }

                    this.currentList = MediaItem.typeOf(1);
                    if (null != this.currentList.getAttribute("a", 0)) {
                        Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                        if (mode == 0) {
                            return;
                        }
                    }

                    this.refreshList();
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.pendingList != null) {
                    this.currentList = this.pendingList;
                    this.pendingList = null;
                    if (mode != 0) {
                        this.currentList = MediaItem.typeOf(2);
                    }
                } else {
                    this.currentList = MediaItem.typeOf(2);
                }

                if (this.currentList.size() == 0) {
                    Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
                    if (mode == 0) {
                        return;
                    }
                }

                this.refreshList();
                if (mode == 0) {
                    return;
                }
            }

            Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
        } catch (Exception e) {
            Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
        }

    }

    /**
     * The reason is not read; the flag alone makes the next showNotify show activeDialog again.
     */
    public void requestDialog(int reason) {
        this.displayPending = true;
    }

    /**
     * The screen that messages and returns should target: the open detail form if any, otherwise
     * this screen.
     */
    public Displayable currentDisplayable() {
        return null == this.activeDialog ? this : this.activeDialog;
    }

    /**
     * Result of the recipient picker. With a selection (under mode zero), share queues the
     * contactsList action with callback 10 and report queues syncDevice with callback 15. Either
     * way this screen is shown, so showNotify starts the queued request.
     */
    private void onRecipientsPicked(RecentRecipientsForm picker, Object actionData) {
        int mode = BacklightFlasher.delayMillis;
        Command command = (Command) actionData;
        tagsApplied: {
            if (picker != null && (picker.getSelectionCount() != 0 || mode != 0)) {
                this.selectedRecipients = RecentRecipientsForm.selectedUsers;
                if (command == this.shareCommand) {
                    this.markReset();
                    this.setAction(MainMenu.contactsList);
                    this.setPendingCallback(10, this, MainMenu.contactsList);
                    if (mode == 0) {
                        break tagsApplied;
                    }
                }

                if (command == this.reportCommand) {
                    this.markReset();
                    this.setAction(MainMenu.syncDevice);
                    this.setPendingCallback(15, this, MainMenu.syncDevice);
                }
            }
        }

        try {
            Display.getDisplay(this.midlet).setCurrent(this);
        } catch (Exception e) {
        }

    }

    /**
     * Continuation dispatcher keyed by commandId. Case 6 resumes a command after login; 9 takes
     * the recipient picker; 10 reports a share; 11 shows a search; 12 takes the filter picker; 13
     * takes the rename form; 14 applies a rename; 15 reports a block or report; 16 reports a
     * delete. The labels send each case to its block below.
     */
    public void putPair(int commandId, Object requester, Object data) {
        int mode = BacklightFlasher.delayMillis;
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        beforeCase15: {
            beforeCase14: {
                beforeCase13: {
                    beforeCase12: {
                        beforeCase16: {
                            beforeCase11: {
                                beforeCase10: {
                                    switch (commandId) {
                                        case 6: {
                                            // After login, requester is the command that was
                                            // waiting. Each branch resumes that command's flow,
                                            // mostly after putting back the saved list.
                                            Command command = (Command) requester;
                                            if (command != null) {
                                                if (command == this.loginCommand) {
                                                    MainMenu mainMenu = this.midlet.getMainScreen();
                                                    mainMenu.startLoader();
                                                    MainMidlet.showInfoOn(LoginForm.userName + StringTable.lookup(1, 67), mainMenu.loader);
                                                    if (mode == 0) {
                                                        return;
                                                    }
                                                }

                                                // A favorite requested before login is not sent
                                                // here: the saved list is restored and a notice
                                                // naming the user is shown.
                                                if (command == this.addFavoriteCommand) {
                                                    this.currentList = this.pendingList;
                                                    this.pendingList = null;
                                                    this.refreshList();
                                                    MainMidlet.showInfoOn(StringTable.lookup(1, 68) + LoginForm.userName + StringTable.lookup(1, 69), target);
                                                    if (mode == 0) {
                                                        return;
                                                    }
                                                }

                                                if (command == this.shareCommand) {
                                                    this.currentList = this.pendingList;
                                                    this.pendingList = null;
                                                    this.dataService.setMenu(this.currentList, this.selectedIndex);
                                                    if (null == NextState.sharedItem) {
                                                        this.sharedUrl = this.currentList.getAttribute(StringTable.lookup(1, 50), this.selectedIndex);
                                                        if (mode != 0) {
                                                            this.sharedUrl = UploadForm.uploadUrl;
                                                        }
                                                    } else {
                                                        this.sharedUrl = UploadForm.uploadUrl;
                                                    }

                                                    RecentRecipientsForm recipients = RecentRecipientsForm.open(this, this, command, StringTable.lookup(1, 70), true);
                                                    Display.getDisplay(this.midlet).setCurrent(recipients);
                                                    if (mode == 0) {
                                                        return;
                                                    }
                                                }

                                                // Queues the block request; showNotify issues it the
                                                // next time this screen is shown.
                                                if (command == this.blockCommand) {
                                                    this.markReset();
                                                    this.setAction(MainMenu.locations);
                                                    this.setPendingCallback(15, this, MainMenu.locations);
                                                    if (mode == 0) {
                                                        return;
                                                    }
                                                }

                                                if (command == this.postCommentCommand) {
                                                    this.currentList = this.pendingList;
                                                    TextInputScreen input = new TextInputScreen(StringTable.lookup(1, 10), 1000, this, "c", this);
                                                    input.setConstraints(TextField.ANY);
                                                    Display.getDisplay(this.midlet).setCurrent(input);
                                                    if (mode == 0) {
                                                        return;
                                                    }
                                                }

                                                if (command == this.renameCommand) {
                                                    this.currentList = this.pendingList;
                                                    this.pendingList = null;
                                                    if (!this.canModifyItem(this.currentList, this.selectedIndex)) {
                                                        this.refreshList();
                                                        MainMidlet.showInfoOn(StringTable.lookup(1, 71), target);
                                                        if (mode == 0) {
                                                            return;
                                                        }
                                                    }

                                                    EditChannelForm renameForm = new EditChannelForm(this, this.renameCommand, this.currentList, this.selectedIndex);
                                                    Display.getDisplay(this.midlet).setCurrent(renameForm);
                                                    if (mode == 0) {
                                                        return;
                                                    }
                                                }

                                                // Delete after login checks ownership again and
                                                // opens the same confirmation as confirmDelete, but
                                                // without requesting backlight sleep.
                                                if (command == this.deleteCommand) {
                                                    this.currentList = this.pendingList;
                                                    this.pendingList = null;
                                                    if (!this.canModifyItem(this.currentList, this.selectedIndex)) {
                                                        this.refreshList();
                                                        MainMidlet.showInfoOn(StringTable.lookup(1, 71), target);
                                                        if (mode == 0) {
                                                            return;
                                                        }
                                                    }

                                                    Vector items = new Vector();
                                                    items.addElement(StringTable.lookup(1, 72));
                                                    items.addElement(StringTable.lookup(1, 73));
                                                    ChoiceDialog dialog = ChoiceDialog.create(StringTable.lookup(1, 74), items, this, StringTable.lookup(1, 75), this);
                                                    Display.getDisplay(this.midlet).setCurrent(dialog);
                                                    if (mode == 0) {
                                                        return;
                                                    }
                                                }
                                            }

                                            // A null command (sign-in) or an unmatched one ends
                                            // with the saved list restored and a welcome, worded
                                            // for a new account when LoginForm.newAccount is set.
                                            this.currentList = this.pendingList;
                                            this.clearAction();
                                            this.refreshList();
                                            if (LoginForm.newAccount) {
                                                MainMidlet.showInfoOn(StringTable.lookup(1, 76) + LoginForm.userName + StringTable.lookup(1, 77), this);
                                                if (mode == 0) {
                                                    return;
                                                }
                                            }

                                            MainMidlet.showInfoOn(LoginForm.userName + StringTable.lookup(1, 77), this);
                                            if (mode != 0) {
                                                break;
                                            }

                                            return;
                                        }
                                        case 9:
                                            break;
                                        case 10:
                                            break beforeCase10;
                                        case 11:
                                            break beforeCase11;
                                        case 12:
                                            break beforeCase12;
                                        case 13:
                                            break beforeCase13;
                                        case 14:
                                            break beforeCase14;
                                        case 15:
                                            break beforeCase15;
                                        case 16:
                                            break beforeCase16;
                                        default:
                                            return;
                                    }

                                    this.onRecipientsPicked((RecentRecipientsForm) data, requester);
                                    if (mode == 0) {
                                        return;
                                    }
                                }

                                // Share result: the recipient names come from the "ul" attribute
                                // of the result's first entry, split on ";". Each name up to "@"
                                // is added to the recent list and printed; a share started from
                                // NextState.sharedItem reports on returnDisplay and clears the
                                // item. selectedRecipients must have been set by
                                // onRecipientsPicked.
                                if (NextState.sharedItem != null) {
                                    NextState.sharedItem = null;
                                    target = this.returnDisplay;
                                }

                                String userList = this.currentList.getAttribute("ul", 0);
                                this.selectedRecipients.removeAllElements();
                                if (userList != null) {
                                    HttpParser.splitInto(userList, ";", this.selectedRecipients);
                                }

                                String printList = "";
                                Enumeration recipients = this.selectedRecipients.elements();
                                while (recipients.hasMoreElements()) {
                                    String recentName = HttpParser.beforeAt((String) recipients.nextElement());
                                    RecentRecipientsForm.addRecent(recentName);
                                    printList = printList + recentName + " ";
                                    if (mode != 0) {
                                        break;
                                    }
                                }

                                if (!printList.equals("")) {
                                    MainMidlet.showInfoOn(StringTable.lookup(1, 78) + printList, target);
                                    if (mode != 0) {
                                        MainMidlet.showInfoOn(StringTable.lookup(1, 79), target);
                                    }
                                } else {
                                    MainMidlet.showInfoOn(StringTable.lookup(1, 79), target);
                                }

                                this.clearAction();
                                this.currentList = this.pendingList;
                                this.refreshList();
                                if (mode == 0) {
                                    return;
                                }
                            }

                            // Search result delivered through a callback is shown as it stands.
                            this.refreshList();
                            if (mode == 0) {
                                return;
                            }
                        }

                        // Delete result: the list is rebuilt, the detail form is dropped because
                        // its clip is gone, and a confirmation shows here.
                        this.refreshList();
                        this.activeDialog = null;
                        MainMidlet.showInfoOn(StringTable.lookup(1, 80), this);
                        if (mode == 0) {
                            return;
                        }
                    }

                    // Filter picker result: a picker starts a search with callback 11. No picker
                    // returns to start when there is no list or only the single-entry top list;
                    // otherwise this screen is shown.
                    this.filterDialog = (FilterPicker) data;
                    filterApplied: {
                        if (null != this.filterDialog) {
                            this.markReset();
                            this.setAction(MainMenu.search);
                            this.showLoading();
                            this.setPendingCallback(11, this, MainMenu.search);
                            if (mode == 0) {
                                break filterApplied;
                            }
                        }

                        if (null == this.currentList || 1 == this.currentList.type && this.currentList.size() == 1) {
                            this.returnToStart();
                            if (mode == 0) {
                                return;
                            }
                        }
                    }

                    Display.getDisplay(this.midlet).setCurrent(this);
                    if (mode == 0) {
                        return;
                    }
                }

                // Rename form result: a form queues the friends action with callback 14, which
                // later arrives as case 14; no form returns to the previous screen.
                this.renameDialog = (EditChannelForm) data;
                if (null != this.renameDialog) {
                    this.markReset();
                    this.setAction(MainMenu.friends);
                    this.setPendingCallback(14, this, MainMenu.friends);
                    Display.getDisplay(this.midlet).setCurrent(this);
                    if (mode == 0) {
                        return;
                    }
                }

                Display.getDisplay(this.midlet).setCurrent(target);
                if (mode == 0) {
                    return;
                }
            }

            // Applies the new name to the saved list and to the open detail form's title, then
            // restores and shows that list.
            this.pendingList.setName(this.selectedIndex, this.renameDialog.getName());
            if (this.activeDialog != null) {
                this.activeDialog.setTitle(this.renameDialog.getName());
            }

            this.renameDialog = null;
            this.clearAction();
            this.currentList = this.pendingList;
            this.refreshList();
            MainMidlet.showInfoOn(StringTable.lookup(1, 81), target);
            if (mode == 0) {
                return;
            }
        }

        // Block or report result: the action ends and an empty type-3 list is shown under a
        // confirmation.
        this.clearAction();
        this.currentList = MediaItem.typeOf(3);
        this.refreshList();
        MainMidlet.showInfoOn(StringTable.lookup(1, 82), target);
    }

    /**
     * Value-only continuations: 6 rebuilds the list, 14 rebuilds and confirms, 11 (a search that
     * returned no list) shows a notice; other ids are ignored.
     */
    public void putValue(int commandId, Object data) {
        int mode = BacklightFlasher.delayMillis;
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        switch (commandId) {
            case 6:
                this.refreshList();
                if (mode != 0) {
                    break;
                }

                return;
            case 11:
                break;
            case 14:
                this.refreshList();
                MainMidlet.showInfoOn(StringTable.lookup(1, 117), target);
                return;
            default:
                return;
        }

        MainMidlet.showInfoOn(StringTable.lookup(1, 83), this);
        if (mode == 0) {
            return;
        }

        this.refreshList();
        MainMidlet.showInfoOn(StringTable.lookup(1, 117), target);
    }

    /**
     * Favorites request. Without a login the row index is kept and the login form resumes with
     * addFavoriteCommand. Otherwise a one-entry type-9 list holding the selected entry is sent,
     * and the result lands in onListLoaded's notifications branch.
     */
    public void addToFavorites(int index) {
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        Display.getDisplay(this.midlet).setCurrent(this);
        if (!LoginForm.loggedIn) {
            this.selectedIndex = index;
            LoginForm loginForm = LoginForm.open(target);
            loginForm.setCallback(6, this, this.addFavoriteCommand);
            Display.getDisplay(this.midlet).setCurrent(loginForm);
            return;
        }

        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        this.setAction(MainMenu.notifications);
        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.dataService.setPendingBody(null);
        favorites = MediaItem.typeOf(9);
        favorites.removeAllElements();
        favorites.addElement(this.currentList.elementAt(index));
        this.dataService.openMenuByIndex(favorites, 0, this);
    }

    /**
     * Accept request: the current list is sent with the chosen index, and the groups result in
     * onListLoaded removes the row.
     */
    public void acceptItem(int index) {
        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        this.setAction(MainMenu.groups);
        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.dataService.setPendingBody(null);
        this.dataService.openMenuByIndex(this.currentList, index, this);
    }

    /**
     * Requests a type-18 list at the current list's URL, using the entry's "i" attribute as the
     * index. A missing or non-numeric value shows an error on returnDisplay.
     */
    private void loadItemData(int index) {
        try {
            Display.getDisplay(this.midlet).setCurrent(this);
            MediaItem items = MediaItem.typeOf(18);
            items.removeAllElements();
            String referenceId = this.currentList.getAttribute("i", index);
            int retryCount = Integer.parseInt(referenceId);
            items.url = this.currentList.url;
            this.dataService.openMenuByIndex(items, retryCount, this);
        } catch (Exception e) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 84), this.returnDisplay);
        }

    }

    /**
     * Reject request; resubmit uses it too. The statistics result in onListLoaded removes the row
     * locally.
     */
    public void rejectItem(int index) {
        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        this.setAction(MainMenu.statistics);
        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.selectedIndex = index;
        this.dataService.setPendingBody(null);
        this.loadItemData(index);
    }

    /**
     * Remove-entry request; the calendar result in onListLoaded removes the row locally.
     */
    public void removeEntry(int index) {
        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        this.setAction(MainMenu.calendar);
        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.selectedIndex = index;
        this.dataService.setPendingBody(null);
        this.loadItemData(index);
    }

    /**
     * Rating request. Channels cannot be rated; for a clip a one-entry type-21 list is sent with
     * the rating kept in pendingRating, and the type-21 result confirms it and refreshes the
     * detail form.
     */
    public void requestRating(int index, int rating) {
        String recordType = this.currentList.getAttribute(StringTable.lookup(1, 49), index);
        Display.getDisplay(this.midlet).setCurrent(this);
        if (recordType != null && recordType.equals("chan")) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 85), this);
            return;
        }

        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        this.setAction(MainMenu.history);
        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.selectedIndex = index;
        this.pendingRating = rating;
        this.dataService.setPendingBody(null);
        favorites = MediaItem.typeOf(21);
        favorites.removeAllElements();
        favorites.addElement(this.currentList.elementAt(index));
        this.dataService.openMenuByIndex(favorites, 0, this);
    }

    /**
     * Comment request. Channels are refused; for a clip a one-entry type-20 list is sent with the
     * text kept in pendingComment, and the type-20 result confirms it.
     */
    public void postComment(int index, String comment) {
        String recordType = this.currentList.getAttribute(StringTable.lookup(1, 49), index);
        Display.getDisplay(this.midlet).setCurrent(this);
        if (recordType != null && recordType.equals("chan")) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 86), this);
            return;
        }

        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        this.setAction(MainMenu.backup);
        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.selectedIndex = index;
        this.pendingComment = comment;
        this.dataService.setPendingBody(null);
        favorites = MediaItem.typeOf(20);
        favorites.removeAllElements();
        favorites.addElement(this.currentList.elementAt(index));
        this.dataService.openMenuByIndex(favorites, 0, this);
    }

    /**
     * Comment listing request. Channels are refused; for a clip a one-entry type-19 list is sent,
     * and back from it uses goBack's restore branch.
     */
    public void loadComments(int index) {
        String recordType = this.currentList.getAttribute(StringTable.lookup(1, 49), index);
        Display.getDisplay(this.midlet).setCurrent(this);
        if (recordType != null && recordType.equals("chan")) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 87), this);
            return;
        }

        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        this.setAction(MainMenu.restore);
        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.selectedIndex = index;
        this.dataService.setPendingBody(null);
        favorites = MediaItem.typeOf(19);
        favorites.removeAllElements();
        favorites.addElement(this.currentList.elementAt(index));
        this.dataService.openMenuByIndex(favorites, 0, this);
    }

    /**
     * Returns true when the entry may open now. A missing visibility, "pub" or the string-table
     * public value passes, as does the logged-in owner, or an "ap" value of "1". Otherwise a PIN
     * input tagged with action is shown, false is returned, and onSubmit continues.
     */
    private boolean checkAccess(MediaItem item, int index, String action) {
        int mode = BacklightFlasher.delayMillis;
        boolean allowed = true;
        String visibility = item.getAttribute(StringTable.lookup(1, 56), index);
        if (null != visibility && !visibility.equals("pub") && (!visibility.equals(StringTable.lookup(1, 88)) || mode != 0)) {
            if (LoginForm.loggedIn) {
                String ownerContact = item.getAttribute(StringTable.lookup(1, 44), index);
                if (null != ownerContact && ownerContact.toLowerCase().startsWith(LoginForm.userName + "@") && mode == 0) {
                    return allowed;
                }
            }

            String pinCheck = item.getAttribute("ap", index);
            if (pinCheck == null || !pinCheck.equals("1") || mode != 0) {
                TextInputScreen pinInput = new TextInputScreen(StringTable.lookup(1, 89), 20, this, action, this);
                pinInput.setConstraints(TextField.ANY);
                Display.getDisplay(this.midlet).setCurrent(pinInput);
                allowed = false;
            }
        }

        return allowed;
    }

    /**
     * Returns false and shows an over-18 choice tagged "flag" when the entry's flag attribute is
     * present, not "0", and the static confirmation is not yet set.
     */
    private boolean checkAdultFlag(MediaItem item, int index, String returnAction) {
        int mode = BacklightFlasher.delayMillis;
        boolean allowed = true;
        String flag = item.getAttribute("flag", index);
        if (null != flag && (!flag.equals("0") || mode != 0) && (!over18Confirmed || mode != 0)) {
            Vector options = new Vector();
            options.addElement("Yes, I am over 18");
            options.addElement("No, I am not");
            MainMidlet.showInfoOn("This clip may be inappropriate for some users, please verify that you are over 18.",
                    ChoiceDialog.create("Over 18?", options, this, "flag", this));
            allowed = false;
        }

        return allowed;
    }

    /**
     * Opens a channel from the detail form: the selected entry's string-table attribute is wrapped
     * in a prefix and suffix to make a one-entry type-3 list, the given title labels the result,
     * and the form is dropped.
     */
    public void openChannel(String channelTitle) {
        int index = this.selectedIndex;
        String entry = this.currentList.getAttribute(StringTable.lookup(1, 90), index);
        Display.getDisplay(this.midlet).setCurrent(this);
        this.showLoading();
        entry = StringTable.lookup(1, 107) + entry + StringTable.lookup(1, 108);
        this.pendingTitle = channelTitle;
        this.pendingList = this.currentList;
        this.currentList = MediaItem.typeOf(3);
        this.currentList.removeAllElements();
        this.currentList.addElement(entry);
        this.activeDialog = null;
        this.openListItem(this.currentList, 0);
    }

    /**
     * Builds the category list locally instead of asking the server. timestamp is the 13 standard
     * names and rating is 0, for the paging label. The album view tags each entry as photo, admins
     * get two flagged categories that are not counted in timestamp, and the list goes through
     * onListLoaded as if loaded.
     */
    private void buildCategoryPicker() {
        int mode = BacklightFlasher.delayMillis;
        MediaItem categories = MediaItem.typeOf(2);
        categories.removeAllElements();
        categories.timestamp = this.categoryNames.length;
        categories.rating = 0;

        int i = 0;
        while (i < categories.timestamp) {
            entryAdded: {
                if (this.currentAction.equals(MainMenu.viewAlbums)) {
                    categories.addElement(StringTable.lookup(1, 113) + this.categoryNames[i] + StringTable.lookup(0, 67) + "photo" + StringTable.lookup(1, 108));
                    if (mode == 0) {
                        break entryAdded;
                    }
                }

                categories.addElement(StringTable.lookup(1, 113) + this.categoryNames[i] + StringTable.lookup(1, 108));
            }

            i++;
            if (mode != 0) {
                break;
            }
        }

        if (LoginForm.isAdmin()) {
            categories.addElement(StringTable.lookup(1, 113) + "Hard Flagged" + StringTable.lookup(1, 108));
            categories.addElement(StringTable.lookup(1, 113) + "Soft Flagged" + StringTable.lookup(1, 108));
        }

        this.onListLoaded(categories);
    }

    /**
     * Opens an entry as a sub-list. The synthetic admin-owned "Categories" entry builds the local
     * picker, and a failure reading the entry aborts. A protected entry stops at checkAccess with
     * its index kept for onSubmit.
     */
    private void openListItem(MediaItem item, int index) {
        try {
            String owner = item.getAttribute(StringTable.lookup(1, 44), index);
            String channelName = this.currentList.getName(index);
            if (owner != null && channelName != null && owner.equals("admin") && channelName.equals("Categories")) {
                this.buildCategoryPicker();
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Any earlier PIN is cleared so it is not applied to this entry.
        this.pinText = null;
        if (!this.checkAccess(item, index, StringTable.lookup(1, 48))) {
            this.selectedIndex = index;
            return;
        }

        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        this.scrollOffset = 0;
        this.dataService.setPendingBody(null);
        this.dataService.openMenuByIndex(item, index, this);
    }

    /**
     * Returns true for admin-only logins. Otherwise the owner value must not start with the
     * string-table prefix, the user must be logged in, the lowercased owner must start with the
     * user name plus "@", and the string-table private attribute must not be "1".
     */
    private boolean canModifyItem(MediaItem item, int index) {
        int mode = BacklightFlasher.delayMillis;
        boolean allowed = false;
        if (LoginForm.isAdminOnly()) {
            allowed = true;
            if (mode == 0) {
                return allowed;
            }
        }

        String ownerContact = item.getAttribute(StringTable.lookup(1, 44), index);
        if (null == ownerContact) {
            ownerContact = "";
        }

        String normalizedOwner = ownerContact.toLowerCase();
        if ((!normalizedOwner.startsWith(StringTable.lookup(1, 91)) || mode != 0) && (LoginForm.loggedIn || mode != 0)
                && (normalizedOwner.startsWith(LoginForm.userName + "@") || mode != 0)) {
            String privateFlag = item.getAttribute(StringTable.lookup(1, 92), index);
            if (privateFlag == null || !privateFlag.equals("1") || mode != 0) {
                allowed = true;
            }
        }

        return allowed;
    }

    /**
     * Detail view guarded by the access check; a PIN prompt takes over when the check fails.
     */
    private void openIfAllowed() {
        if (!this.checkAccess(this.currentList, this.selectedIndex, StringTable.lookup(1, 93))) {
            return;
        }

        this.openDetails();
    }

    /**
     * Passes for the owner, when the entry has no "pin", or while no PIN has been typed; otherwise
     * the typed PIN must equal the entry's PIN ignoring case, and a mismatch shows "Invalid Pin".
     */
    private boolean verifyPin() {
        int index = this.selectedIndex;
        String requiredPin = this.currentList.getAttribute("pin", index);
        if (requiredPin != null) {
            requiredPin = requiredPin.toLowerCase();
        }

        boolean ownerMatch = false;
        if (LoginForm.loggedIn) {
            String ownerContact = this.currentList.getAttribute(StringTable.lookup(1, 44), index);
            if (null != ownerContact && ownerContact.toLowerCase().startsWith(LoginForm.userName + "@")) {
                ownerMatch = true;
            }
        }

        if (!ownerMatch && requiredPin != null && this.pinText != null && !requiredPin.equals(this.pinText.toLowerCase())) {
            MainMidlet.showInfoOn("Invalid Pin", this);
            return false;
        }

        return true;
    }

    /**
     * The PIN check runs before the adult check, then the detail form opens with the accepted PIN
     * stored on the list and backlight sleep requested.
     */
    private void openDetails() {
        if (!this.verifyPin()) {
            return;
        }

        if (!this.checkAdultFlag(this.currentList, this.selectedIndex, StringTable.lookup(1, 93))) {
            return;
        }

        this.currentList.pin = this.pinText;
        this.activeDialog = new ClipDetailsForm(this.currentList, this.selectedIndex, this);
        BacklightFlasher.getInstance().requestSleep();
        Display.getDisplay(this.midlet).setCurrent(this.activeDialog);
    }

    /**
     * Text input results routed by tag: "c" posts a comment, the sub-list tag retries opening the
     * list with the typed PIN, and the detail tag retries openDetails. It always returns true.
     */
    public boolean onSubmit(String text, Object tag) {
        int mode = BacklightFlasher.delayMillis;
        String pending = (String) tag;
        if (pending.equals("c")) {
            this.postComment(this.selectedIndex, text);
            if (mode == 0) {
                return true;
            }
        }

        if (pending.equals(StringTable.lookup(1, 48))) {
            this.pinText = text;
            if (!this.verifyPin() && mode == 0) {
                return true;
            }

            Display.getDisplay(this.midlet).setCurrent(this);
            setTitle(loadingTitle);
            this.clearMenu();
            this.addAction(new Action(this, emptyMarker));
            this.layoutItems();
            repaint();
            this.scrollOffset = 0;
            this.dataService.setPendingBody(null);
            this.dataService.openMenuByIndex(this.currentList, this.selectedIndex, this);
            if (mode == 0) {
                return true;
            }
        }

        if (pending.equals(StringTable.lookup(1, 93))) {
            this.pinText = text;
            this.openDetails();
        }

        return true;
    }

    /**
     * Cancelled text input returns to the detail form or this screen.
     */
    public void onCancel(Object tag) {
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        Display.getDisplay(this.midlet).setCurrent(target);
    }

    /**
     * Opens the recipient picker for share or report. Report is refused for contacts with the
     * string-table prefix, and a missing login routes through the login form. The session gets the
     * selected menu entry, and sharedUrl comes from the entry or, for a shared item, from
     * UploadForm.uploadUrl.
     */
    private void openRecipients(String targetContact, Command command) {
        int mode = BacklightFlasher.delayMillis;
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        this.pendingList = this.currentList;
        if (command != this.shareCommand && targetContact != null && targetContact.startsWith(StringTable.lookup(1, 91))) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 95), target);
            if (mode == 0) {
                return;
            }
        }

        if (!LoginForm.loggedIn) {
            LoginForm loginForm = LoginForm.open(target);
            loginForm.setCallback(6, this, command);
            Display.getDisplay(this.midlet).setCurrent(loginForm);
            return;
        }

        this.dataService.setMenu(this.currentList, this.selectedIndex);
        if (null == NextState.sharedItem) {
            this.sharedUrl = this.currentList.getAttribute(StringTable.lookup(1, 50), this.selectedIndex);
            if (mode != 0) {
                this.sharedUrl = UploadForm.uploadUrl;
            }
        } else {
            this.sharedUrl = UploadForm.uploadUrl;
        }

        RecentRecipientsForm recipients;
        if (this.shareCommand == command) {
            recipients = RecentRecipientsForm.open(target, this, command, StringTable.lookup(1, 96), true);
        } else {
            recipients = RecentRecipientsForm.open(target, this, command, StringTable.lookup(1, 97), false);
        }

        Display.getDisplay(this.midlet).setCurrent(recipients);
    }

    /**
     * Comment entry: channels are refused, the list is saved for putPair, a missing login goes
     * through the login form, then a text box of up to 1000 characters tagged "c" opens.
     */
    private void openCommentInput() {
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        String recordType = this.currentList.getAttribute(StringTable.lookup(1, 49), this.selectedIndex);
        Display.getDisplay(this.midlet).setCurrent(this);
        if (recordType != null && recordType.equals("chan")) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 98), target);
            if (BacklightFlasher.delayMillis == 0) {
                return;
            }
        }

        this.pendingList = this.currentList;
        if (!LoginForm.loggedIn) {
            LoginForm loginForm = LoginForm.open(target);
            loginForm.setCallback(6, this, this.postCommentCommand);
            Display.getDisplay(this.midlet).setCurrent(loginForm);
            return;
        }

        TextInputScreen input = new TextInputScreen(StringTable.lookup(1, 10), 1000, this, "c", target);
        input.setConstraints(TextField.ANY);
        Display.getDisplay(this.midlet).setCurrent(input);
    }

    /**
     * Rating choice: channels are refused, then five options tagged "r" open, and onDialogResult
     * turns the chosen index into a rating of 1 to 5.
     */
    private void openRatingPicker() {
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        String recordType = this.currentList.getAttribute(StringTable.lookup(1, 49), this.selectedIndex);
        if (recordType != null && recordType.equals("chan")) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 98), target);
            if (BacklightFlasher.delayMillis == 0) {
                return;
            }
        }

        this.pendingList = this.currentList;
        Vector options = new Vector();
        options.addElement(StringTable.lookup(1, 99));
        options.addElement(StringTable.lookup(1, 100));
        options.addElement(StringTable.lookup(1, 101));
        options.addElement(StringTable.lookup(1, 102));
        options.addElement(StringTable.lookup(1, 103));
        ChoiceDialog dialog = ChoiceDialog.create(StringTable.lookup(1, 11), options, this, "r", target);
        BacklightFlasher.getInstance().requestSleep();
        Display.getDisplay(this.midlet).setCurrent(dialog);
    }

    /**
     * Rename: login first, then the ownership check; with mode zero an item the user cannot modify
     * shows a notice instead of the form.
     */
    private void openRenameDialog() {
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        this.pendingList = this.currentList;
        if (!LoginForm.loggedIn) {
            LoginForm loginForm = LoginForm.open(target);
            loginForm.setCallback(6, this, this.renameCommand);
            Display.getDisplay(this.midlet).setCurrent(loginForm);
            return;
        }

        if (!this.canModifyItem(this.currentList, this.selectedIndex)) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 71), target);
            if (BacklightFlasher.delayMillis == 0) {
                return;
            }
        }

        EditChannelForm renameForm = new EditChannelForm(this, this.renameCommand, this.currentList, this.selectedIndex);
        Display.getDisplay(this.midlet).setCurrent(renameForm);
    }

    /**
     * Block: needs a non-empty "sndr" attribute that does not start with the string-table prefix,
     * and a login. It then queues the locations action with callback 15 and shows this screen, so
     * showNotify sends it.
     */
    private void blockSender() {
        int mode = BacklightFlasher.delayMillis;
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        this.pendingList = this.currentList;
        this.sender = this.currentList.getAttribute("sndr", this.selectedIndex);
        if (null == this.sender || this.sender.equals("")) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 104), target);
            if (mode == 0) {
                return;
            }
        }

        if (this.sender.startsWith(StringTable.lookup(1, 91))) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 105), target);
            if (mode == 0) {
                return;
            }
        }

        if (!LoginForm.loggedIn) {
            LoginForm loginForm = LoginForm.open(target);
            loginForm.setCallback(6, this, this.blockCommand);
            Display.getDisplay(this.midlet).setCurrent(loginForm);
            return;
        }

        this.markReset();
        this.setAction(MainMenu.locations);
        this.setPendingCallback(15, this, MainMenu.locations);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Delete: login first, then the ownership check, then a two-option confirmation whose answer
     * reaches onDialogResult's delete branch.
     */
    private void confirmDelete() {
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        if (!LoginForm.loggedIn) {
            LoginForm loginForm = LoginForm.open(target);
            loginForm.setCallback(6, this, this.deleteCommand);
            Display.getDisplay(this.midlet).setCurrent(loginForm);
            return;
        }

        if (!this.canModifyItem(this.currentList, this.selectedIndex)) {
            MainMidlet.showInfoOn(StringTable.lookup(1, 106), target);
            if (BacklightFlasher.delayMillis == 0) {
                return;
            }
        }

        this.pendingList = this.currentList;
        this.sharedUrl = this.currentList.getAttribute(StringTable.lookup(1, 50), this.selectedIndex);
        Vector options = new Vector();
        options.addElement(StringTable.lookup(1, 72));
        options.addElement(StringTable.lookup(1, 73));
        ChoiceDialog dialog = ChoiceDialog.create(StringTable.lookup(1, 74), options, this, StringTable.lookup(1, 75), this);
        BacklightFlasher.getInstance().requestSleep();
        Display.getDisplay(this.midlet).setCurrent(dialog);
    }

    /**
     * Flag request: videoMode for flag, audioMode for unflag, sent as a one-entry type-17 list.
     * The result in onListLoaded drops the row locally.
     */
    private void setFlagged(boolean flagged, int index) {
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        if (flagged) {
            this.setAction(MainMenu.videoMode);
            if (BacklightFlasher.delayMillis != 0) {
                this.setAction(MainMenu.audioMode);
            }
        } else {
            this.setAction(MainMenu.audioMode);
        }

        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.dataService.setPendingBody(null);
        favorites = MediaItem.typeOf(17);
        favorites.removeAllElements();
        favorites.addElement(this.currentList.elementAt(index));
        this.dataService.openMenuByIndex(favorites, 0, this);
    }

    /**
     * Feature request: captureMode for feature, captureFormat for unfeature, sent as a one-entry
     * type-17 list. The result in onListLoaded drops the row locally.
     */
    private void setFeatured(boolean featured, int index) {
        Displayable target = null == this.activeDialog ? this : this.activeDialog;
        setTitle(loadingTitle);
        this.clearMenu();
        this.addAction(new Action(this, emptyMarker));
        this.layoutItems();
        repaint();
        if (featured) {
            this.setAction(MainMenu.captureMode);
            if (BacklightFlasher.delayMillis != 0) {
                this.setAction(MainMenu.captureFormat);
            }
        } else {
            this.setAction(MainMenu.captureFormat);
        }

        MediaItem favorites = this.currentList;
        this.pendingList = favorites;
        this.dataService.setPendingBody(null);
        favorites = MediaItem.typeOf(17);
        favorites.removeAllElements();
        favorites.addElement(this.currentList.elementAt(index));
        this.dataService.openMenuByIndex(favorites, 0, this);
    }

    /**
     * Command dispatcher. It wakes the backlight, records the selection, then calls the helper for
     * each command. The select command goes to the base class, and any exception is swallowed.
     */
    public void commandAction(Command command, Displayable screen) {
        int mode = BacklightFlasher.delayMillis;
        String selectedContact = null;

        try {
            BacklightFlasher.getInstance().wake();
            if (this.navBackCommand == command) {
                this.goBack();
                if (mode == 0) {
                    return;
                }
            }

            if (this.homeCommand == command) {
                this.returnToStart();
                if (mode == 0) {
                    return;
                }
            }

            if (NextState.sharedItem != null && this.shareCommand == command) {
                this.openRecipients(selectedContact, command);
                if (mode == 0) {
                    return;
                }
            }

            // The selected index is stored in cachedCount so the next refreshList can restore the
            // selection.
            int index = this.getSelectedIndex();
            if (this.currentList != null) {
                this.currentList.cachedCount = index;
            }

            String selectedTitle = null;
            if (index != -1) {
                selectedTitle = this.getItemLabel(index);
                if (this.currentList != null) {
                    // When the list's first element is the tutorial marker, menu rows are one
                    // ahead of list entries, so the index steps back by one before reading the
                    // owner contact.
                    String guideText = (String) this.currentList.elementAt(0);
                    if (guideText != null && guideText.equals(MainMenu.tutorial)) {
                        index--;
                    }

                    selectedContact = this.currentList.getAttribute(StringTable.lookup(1, 44), index);
                }
            }

            this.selectedIndex = index;
            if (command != this.selectCommand) {
                // Commands on a placeholder row do nothing while no detail form is open.
                if (null == this.activeDialog && (selectedTitle.equals(emptyMarker) || selectedTitle.equals("<Empty>") && mode == 0)) {
                    return;
                }

                if (this.filterCommand == command) {
                    FilterPicker picker = new FilterPicker(this, this.filterCommand, this);
                    Display.getDisplay(this.midlet).setCurrent(picker);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.openCommand == command) {
                    if (selectedTitle.startsWith(MainMenu.guide) || selectedTitle.startsWith(MainMenu.tutorial) && mode == 0) {
                        return;
                    }

                    this.openIfAllowed();
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.readCommentsCommand == command) {
                    this.loadComments(this.selectedIndex);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.addFavoriteCommand == command) {
                    this.addToFavorites(index);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.shareCommand == command || this.reportCommand == command) {
                    this.openRecipients(selectedContact, command);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.blockCommand == command) {
                    this.blockSender();
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.postCommentCommand == command) {
                    this.openCommentInput();
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.rateCommand == command) {
                    this.openRatingPicker();
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.flagCommand == command) {
                    this.setFlagged(true, index);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.unflagCommand == command) {
                    this.setFlagged(false, index);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.featureCommand == command) {
                    this.setFeatured(true, index);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.unfeatureCommand == command) {
                    this.setFeatured(false, index);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.renameCommand == command) {
                    this.openRenameDialog();
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.deleteCommand == command) {
                    this.confirmDelete();
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.acceptCommand == command) {
                    this.acceptItem(this.selectedIndex);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.rejectCommand == command) {
                    this.rejectItem(this.selectedIndex);
                    if (mode == 0) {
                        return;
                    }
                }

                if (this.removeEntryCommand == command) {
                    this.removeEntry(this.selectedIndex);
                    if (mode == 0) {
                        return;
                    }
                }

                // Resubmit sends the same request as reject.
                if (this.resubmitCommand == command) {
                    this.rejectItem(this.selectedIndex);
                    if (mode == 0) {
                        return;
                    }
                }

                // Sign-in opens a login form that cannot be cancelled, with a null command, so
                // putPair case 6 ends with the welcome message.
                if (this.signInCommand == command) {
                    LoginForm loginForm = LoginForm.open(this);
                    loginForm.setCallback(6, this, null);
                    loginForm.allowCancel = false;
                    Display.getDisplay(this.midlet).setCurrent(loginForm);
                    if (mode == 0) {
                        return;
                    }
                }

                // Sign-out drops all list and dialog state before logging out and returning to the
                // caller's screen.
                if (this.signOutCommand == command) {
                    this.resetState();
                    LoginForm.logout();
                    this.returnToStart();
                }

                return;
            }

            super.commandAction(command, screen);
        } catch (Exception e) {
        }

    }

    public void goBackFromDialog() {
        this.goBack();
    }

    /**
     * Drops the filter picker, the detail form and both lists, without changing the action or the
     * pending callback.
     */
    public void resetState() {
        this.filterDialog = null;
        this.activeDialog = null;
        this.pendingList = null;
        this.currentList = null;
    }
}
