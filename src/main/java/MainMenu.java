/*
 * Runs the application's icon-based home screen and routes each menu choice to the screen that
 * handles it. setMenuState keeps one mode (home, settings, messages, camera, file or empty) in
 * menuState, rebuilds the matching icon list and swaps Exit for Close. handleAction and
 * commandAction send choices to the shared ClipBrowserScreen, LoginForm, capture screens, dialogs
 * and admin tools. Results come back through putPair/putValue (ordinal 6 from LoginForm, ordinal 1
 * from browser pending callbacks), onSubmit/onCancel from text prompts, and
 * onDialogResult/onDialogCancel from choice dialogs. Login state is shared through static
 * LoginForm fields, and the colours through the static activeTheme.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One object acts as the menu screen and as the listener for its own Actions, text prompts, choice
 * dialogs and login or browser callbacks, so every sub-screen it opens passes this instance back
 * as the target of its result.
 */
public class MainMenu extends BaseScreen implements CommandListener, UiListener, UserListListener, NavigationListener, ValueEncoder {
    private final MainMidlet midlet;
    /**
     * The Settings runnable is shown and then run on its own thread. startLoader runs it with
     * setActive(true), and the file-cabinet entry runs it with setActive(false).
     */
    public final Settings loader;
    /**
     * Created on the first "Device Properties" choice and reused afterwards; refresh is called on
     * every showing.
     */
    private DeviceScreen deviceScreen;
    private final Command exitCommand;
    private final Command signOutCommand;
    private final Command refreshCommand;
    private final Command searchCommand;
    private final Command infoCommand;
    /**
     * The single browser screen shared by every category, search, sync and login-deferred path;
     * its pending-callback and reset flags are set here before each showing.
     */
    private final ClipBrowserScreen browser;
    /**
     * Kept so postTask can queue work with callSerially without looking up the Display again.
     */
    private Display display;

    private AppState recorder=null;

    /**
     * Menu labels come from StringTable section 2. handleAction and putPair match an Action's
     * label against these with equals, so the first branch whose label matches the text wins.
     */
    public static final String watchVideo=StringTable.lookup(2,0);
    public static final String viewAlbums=StringTable.lookup(2,1);
    /**
     * Unlike its neighbours this label is an instance field; choosing it opens the camera sub-menu
     * rather than a capture screen.
     */
    public final String broadcastPhoto=StringTable.lookup(2,2);
    public static final String upload=StringTable.lookup(2,3);
    private final String fileCabinet=StringTable.lookup(2,4);
    public static final String sharedZone=StringTable.lookup(2,5);
    public static final String favorites=StringTable.lookup(2,6);
    public static final String myStuff=StringTable.lookup(2,7);
    private final String listMenu=StringTable.lookup(2,8);
    private final String settings=StringTable.lookup(2,9);
    public static final String messages=StringTable.lookup(2,10);
    public static final String takePhoto=StringTable.lookup(2,11);
    public static final String shootVideo=StringTable.lookup(2,12);
    /**
     * No builder here adds this label, but openRecorder and recordVideo treat it like shootVideo,
     * with one difference: they also call recordNow(true) so capture starts at once.
     */
    private final String recordVideo=StringTable.lookup(2,69);

    public static final String signOut=StringTable.lookup(2,13);
    public static final String refresh=StringTable.lookup(2,14);
    public static final String editProfile=StringTable.lookup(2,82);

    public static final String albums=StringTable.lookup(2,15);
    public static final String playback=StringTable.lookup(2,16);
    public static final String broadcast=StringTable.lookup(2,17);
    public static final String contactsList=StringTable.lookup(2,18);
    public static final String search=StringTable.lookup(2,19);
    public static final String notifications=StringTable.lookup(2,20);
    public static final String friends=StringTable.lookup(2,21);
    public static final String groups=StringTable.lookup(2,22);
    public static final String statistics=StringTable.lookup(2,23);
    public static final String calendar=StringTable.lookup(2,24);
    public static final String locations=StringTable.lookup(2,25);
    public static final String syncDevice=StringTable.lookup(2,26);
    public static final String library=StringTable.lookup(2,27);
    public static final String deviceProperties=StringTable.lookup(2,28);
    public static final String guide=StringTable.lookup(2,29);
    public static final String tutorial=StringTable.lookup(2,30);
    public static final String storage=StringTable.lookup(2,31);
    public static final String cache=StringTable.lookup(2,32);
    public static final String history=StringTable.lookup(2,33);
    public static final String backup=StringTable.lookup(2,34);
    public static final String restore=StringTable.lookup(2,35);
    public static final String transfer=StringTable.lookup(2,36);
    public static final String upgrade=StringTable.lookup(2,37);
    public static final String about=StringTable.lookup(2,38);

    public static final String videoMode=StringTable.lookup(2,70);
    public static final String audioMode=StringTable.lookup(2,71);
    public static final String captureMode=StringTable.lookup(2,72);
    public static final String captureFormat=StringTable.lookup(2,73);
    /**
     * Public static key looked up once when the class loads; this class only defines it.
     */
    public static final String RECENT_KEY=StringTable.lookup(2,65);

    public static final String diagnostics=StringTable.lookup(2,67);
    public static final String aboutScreen=StringTable.lookup(2,68);

    /**
     * Mode codes held in menuState. Every mode except home gets the Close command, and only
     * camera, settings, empty and my-stuff have fixed titles in updateTitle.
     */
    private final int modeHome=1;
    private final int modeCamera=2;
    private final int modeSettings=3;
    private final int modeEmpty=4;
    private final int modeMyStuff=5;
    private final int modeMessages=6;

    /**
     * Starts in home mode.
     */
    private int menuState=modeHome;
    /**
     * Read by updateTitle. 0 adds nothing to the home title, 1 adds the singular suffix (entry
     * 46), and 2 or more adds the plural suffix (entry 45).
     */
    public static int itemCount=0;
    /**
     * Makes the capability check in showNotify run on the first showing only.
     */
    private boolean firstShow=true;
    /**
     * alertColor is the colour given to every admin-only entry in buildSettingsMenu.
     */
    public static int highlightColor=0xffff00;
    public static int alertColor=0xff0000;
    public static int blueColor=0xff;
    public static int whiteColor=0xffffff;
    public static int blackColor=0x0;
    /**
     * Each theme is a five-colour palette passed to setTheme.
     */
    public static final int[] themeDefault={0xffffff,0x660033,0xffff00,0xff6600,0x0};
    public static final int[] themeWarm={0x0,0xc4bf0f,0xffff00,0xbaf1b4,0x0};
    public static final int[] themeCool={0xffffff,0x9898fc,0xffff00,0x4a8395,0x0};
    public static final int[] themePlain={0xffffff,0x000000,0xffff00,0x0000ff,0x0};
    public static final int[] themeDark={0xffffff,0x097203,0xffff00,0x000000,0x0};
    /**
     * Static and assigned only by setTheme(int) in this class. The constructor passes its current
     * value to the superclass before the stored theme id is applied.
     */
    public static int[] activeTheme=themePlain;
    private int pendingIndex;
    /**
     * Kept as text so it can prefill the packet-size prompt; onSubmit replaces it only with a
     * value of 5000 or more.
     */
    public static String packetSizeLimit="20000000";

    public MainMenu(MainMidlet midlet) {
        // The superclass gets whatever activeTheme holds now. The stored themeId is applied
        // afterwards through setTheme.
        super(null,StringTable.lookup(2,39),null,activeTheme);
        // timer and screen are inherited fields. They are set first, before the browser and loader
        // are built with this instance as their owner.
        this.timer=new FrameTimer();
        screen=this;
        this.midlet=midlet;
        display=Display.getDisplay(midlet);
        browser=new ClipBrowserScreen(midlet,this);
        loader=new Settings(midlet,this);
        // A non-numeric themeId such as "x" makes parseInt throw, and the exception is swallowed,
        // so the theme already passed to super stays in use. A null themeId skips parsing.
        try {
            if (null!=midlet.themeId) {
                setTheme(Integer.parseInt(midlet.themeId));
            }
        } catch (Exception e) {
        }
        // The icon menu is built before the commands exist; buildMainMenu does not touch any of
        // them.
        buildMainMenu();
        // Of these five commands only Exit and About are attached here. setMenuState later trades
        // Exit for the inherited closeCommand outside home mode.
        exitCommand=new Command("Exit", Command.EXIT, 1);
        searchCommand=new Command(search,Command.ITEM,3);
        signOutCommand=new Command(signOut,Command.ITEM,4);
        refreshCommand=new Command(refresh,Command.ITEM,5);
        infoCommand=new Command(about,Command.ITEM,3);
        addCommand(exitCommand);
        addCommand(infoCommand);
        updateSession();
        // The screen is shown before the frame timer starts, and the backlight flasher is started
        // last.
        showScreen(this);
        this.timer.start();
        BacklightFlasher.getInstance().startFlashing();
    }

    public ClipBrowserScreen getBrowser() {
        return browser;
    }

    private void updateSession() {
        if(LoginForm.loggedIn) {
        }
    }

    /**
     * Camera, settings, empty and my-stuff modes get a fixed title and return early. Home,
     * messages and any other state fall through to the account title built below.
     */
    private void updateTitle() {
        switch (menuState) {
            case modeCamera:
                setTitle(StringTable.lookup(2,40));
                return;
            case modeSettings:
                setTitle(StringTable.lookup(2,41));
                return;
            case modeEmpty:
                setTitle(StringTable.lookup(2,42));
                return;
            case modeMyStuff:
                setTitle(StringTable.lookup(2,43));
                return;
            default:
                break;
        }
        // With a user signed in and itemCount 3, the title is entry 39, then separator 44, "3" and
        // plural suffix 45, then separator 44 and the user name. With no user name the title is
        // entry 47 alone.
        if(null != LoginForm.userName) {
            String title=StringTable.lookup(2,39);
            if (itemCount>1) {
                title+=StringTable.lookup(2,44)+itemCount+StringTable.lookup(2,45);
            } else if (1==itemCount) {
                title+=StringTable.lookup(2,44)+itemCount+StringTable.lookup(2,46);
            }
            title+=StringTable.lookup(2,44)+LoginForm.userName;
            setTitle(title);
        } else {
            setTitle(StringTable.lookup(2,47));
        }
    }

    public void showNotify() {
        // Any list left by the browser is emptied and dropped each time the menu returns, so its
        // items are not kept while the menu is up.
        if(null!=browser.currentList) {
            browser.currentList.removeAllElements();
            browser.currentList=null;
        }
        if (null!=browser.pendingList) {
            browser.pendingList.removeAllElements();
            browser.pendingList=null;
        }
        // On the first showing only: a device without 3GP support gets a EulaForm when JPEG is
        // also missing, and otherwise an info message. Both paths return before the refresh steps
        // below run.
        if (firstShow) {
            firstShow=false;
            if(!midlet.supportsThreeGp()) {
                if (!midlet.supportsJpeg()) {
                    EulaForm eula=new EulaForm(StringTable.lookup(2,48),StringTable.lookup(2,49));
                    Display.getDisplay(midlet).setCurrent(eula);
                } else {
                    MainMidlet.showInfoOn(StringTable.lookup(2,50),this);
                }
                return;
            }
        }
        // The refresh runs on every later showing and on direct calls from putPair and putValue.
        // It clears thumbnails, wakes the backlight, resets the browser, then redoes the title and
        // session.
        MediaItem.clearThumbnails();
        BacklightFlasher flasher=BacklightFlasher.getInstance();
        flasher.cancelSleep();
        flasher.wake();
        browser.resetState();
        updateTitle();
        updateSession();
        // When SessionManager.recordsValid is set, a EulaForm built with this menu and false
        // replaces the menu right after the refresh.
        if(SessionManager.recordsValid) {
            EulaForm eula=new EulaForm(this,false);
            Display.getDisplay(midlet).setCurrent(eula);
        }
    }

    /**
     * cookie is the purpose string given to TextInputScreen and must be non-null. The menu is
     * shown again before the input is checked, so any error message appears over it. The method
     * returns true when the input was taken.
     */
    public boolean onSubmit(String input, Object cookie) {
        boolean result=false;
        String purpose=(String)cookie;
        Display.getDisplay(midlet).setCurrent(this);
        // "master" stores the input as MainMidlet.masterUrl as typed.
        if (purpose.startsWith("master")) {
            result=true;
            MainMidlet.masterUrl=input;
            return result;
        } else if(purpose.startsWith("exm")) {
            if (StringTable.lookup(2,83).equals(input)) {
                midlet.xMenu="true";
                buildSettingsMenu();
                MainMidlet.showInfoOn("Extended menu enabled",this);
            } else {
                MainMidlet.showInfoOn("Bad PIN, try again",this);
            }
            result=true;
            return result;
        }
        // Any other purpose, such as "psize", is read as a packet size.
        try {
            int size=Integer.parseInt(input);
            // 20000 is stored in both packetSizeLimit and SessionManager.clientBufferSize. 4999
            // shows a message and returns false. A non-number such as "12k" throws, shows "Invalid
            // input 12k" and returns false.
            if (size>=5000) {
                packetSizeLimit=input;
                SessionManager.clientBufferSize=size;
            } else {
                MainMidlet.showInfo("Packet size must be >= 5000");
                return false;
            }
            result=true;
        } catch (Exception e) {
            MainMidlet.showInfoOn("Invalid input "+input,this);
        }
        return result;
    }

    /**
     * Every cancel, whatever its cookie, just returns to this menu.
     */
    public void onCancel(Object cookie) {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Maps a stored theme id to a palette: 1 default, 2 dark, 3 cool, 4 warm, and 0 or any other
     * value plain. For example, the id "3" from MainMidlet.themeId selects themeCool.
     */
    public void setTheme(int theme) {
        switch (theme) {
            case 1:
                activeTheme=themeDefault;
                break;
            case 2:
                activeTheme=themeDark;
                break;
            case 3:
                activeTheme=themeCool;
                break;
            case 4:
                activeTheme=themeWarm;
                break;
            case 0:
            default:
                activeTheme=themePlain;
        }
        // Hands the chosen array to the inherited setTheme(int[]) overload; activeTheme is already
        // updated for later screens.
        setTheme(activeTheme);
    }

    /**
     * Order of addAction calls sets the on-screen order. Each entry uses its icon when loading
     * gave an image, and a text-only Action otherwise.
     */
    private void buildMainMenu() {
        clearMenu();
        Image image=null;
        try {
            image=Image.createImage("/search.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this,search,image));
        }else{
            addAction(new Action(this,search));
        }
        try {
            image=Image.createImage("/watchvideo.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this,watchVideo,image));
        }else{
            addAction(new Action(this,watchVideo));
        }
        try {
            image=Image.createImage("/viewalbums.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, viewAlbums,image));
        } else {
            addAction(new Action(this, viewAlbums));
        }
        try {
            image=Image.createImage("/broadcastphoto.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, broadcastPhoto,image));
        } else {
            addAction(new Action(this, broadcastPhoto));
        }
        try {
            image=Image.createImage("/upload.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, upload,image));
        } else {
            addAction(new Action(this, upload));
        }
        try {
            image=Image.createImage("/mystuff.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, myStuff,image));
        } else {
            addAction(new Action(this, myStuff));
        }
        try {
            image=Image.createImage("/sharedzone.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, sharedZone,image));
        } else {
            addAction(new Action(this, sharedZone));
        }
        try {
            image=Image.createImage("/favoritestuff.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, favorites,image));
        } else {
            addAction(new Action(this, favorites));
        }
        try {
            image=Image.createImage("/messages.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, messages,image));
        } else {
            addAction(new Action(this, messages));
        }
        try {
            image=Image.createImage("/settings.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, settings,image));
        } else {
            addAction(new Action(this, settings));
        }
        // layoutItems must follow the last addAction so positions cover every entry; repaint then
        // shows the new list.
        layoutItems();
        repaint();
    }

    /**
     * Rebuilt on entering settings mode and again by onSubmit after a correct PIN, so the admin
     * section reflects the current xMenu.
     */
    private void buildSettingsMenu() {
        Image blueDot=null;
        Image reddot=null;
        // Both dots load in one try. If the first load throws, both stay null and every entry
        // below gets a null image.
        try {
            blueDot=Image.createImage("/bluedot.png");
            reddot=Image.createImage("/reddot.png");
        } catch (Exception e) {
        }
        clearMenu();
        Action action=null;
        addAction(new Action(this, signOut,blueDot));
        addAction(new Action(this, editProfile,reddot));
        addAction(new Action(this, upgrade,blueDot));
        addAction(new Action(this, deviceProperties,blueDot));
        addAction(new Action(this, syncDevice,reddot));
        addAction(new Action(this, diagnostics,blueDot));
        addAction(new Action(this, aboutScreen,reddot));
        // Admin entries appear only when productVar is "a" and LoginForm.isAdmin() is true. Their
        // labels are literal strings that handleAction matches exactly.
        if (MainMidlet.productVar.equals("a") && LoginForm.isAdmin()) {
            // An xMenu starting with "true" shows the full admin list. Otherwise only the entry
            // that opens the PIN prompt is shown.
            if (null != midlet.xMenu && midlet.xMenu.startsWith("true")) {
                action=new Action(this, "Show Version Info",blueDot);
                action.setColor(alertColor);
                addAction(action);
                action=new Action(this, "Configure Transport",reddot);
                action.setColor(alertColor);
                addAction(action);
                action=new Action(this, "Clear Cache",blueDot);
                action.setColor(alertColor);
                addAction(action);
                action=new Action(this, "Toggle transport",reddot);
                action.setColor(alertColor);
                addAction(action);
                action=new Action(this, "Device Properties",blueDot);
                action.setColor(alertColor);
                addAction(action);
                action=new Action(this, "Show Stats",reddot);
                action.setColor(alertColor);
                addAction(action);
                action=new Action(this, "Set Master Server",blueDot);
                action.setColor(alertColor);
                addAction(action);
            } else {
                action=new Action(this, "Enable Extended Menu",blueDot);
                action.setColor(alertColor);
                addAction(action);
            }
        }
        layoutItems();
        repaint();
    }

    /**
     * As in the settings menu, one failed load leaves the remaining image null, and the entries
     * are added with whatever images were loaded.
     */
    private void buildCameraMenu() {
        clearMenu();
        Image image=null;
        Image recordImage=null;
        try {
            image=Image.createImage("/camera.png");
            recordImage=Image.createImage("/shootvideo.png");
        } catch (Exception e) {
        }
        addAction(new Action(this, takePhoto,image));
        addAction(new Action(this, shootVideo,recordImage));
        layoutItems();
        repaint();
    }

    private void buildEmptyMenu() {
        clearMenu();
        layoutItems();
        repaint();
    }

    /**
     * These labels are literals. "Inbox" is also matched in putPair and handleAction as a browser
     * category, and the two "Send" labels lead into photo or video capture.
     */
    private void buildMessagesMenu() {
        clearMenu();
        Image image=null;
        try {
            image=Image.createImage("/messages.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, "Inbox",image));
        }else{
            addAction(new Action(this, "Inbox"));
        }
        try {
            image=Image.createImage("/video_message.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, "Send Video Message",image));
        }else{
            addAction(new Action(this, "Send Video Message"));
        }
        try {
            image=Image.createImage("/photo_mail.png");
        } catch (Exception e) {
        }
        if (null!=image) {
            addAction(new Action(this, "Send Photo Message",image));
        }else{
            addAction(new Action(this, "Send Photo Message"));
        }
        layoutItems();
        repaint();
    }

    /**
     * One entry; choosing it runs the Settings loader with setActive(false).
     */
    private void buildFileMenu() {
        clearMenu();
        Image fcImage=null;
        try {
            fcImage=Image.createImage("/filecabinet.png");
        } catch (Exception e) {
        }
        if (null!=fcImage) {
            addAction(new Action(this, fileCabinet,fcImage));
        } else {
            addAction(new Action(this, fileCabinet));
        }
        layoutItems();
        repaint();
    }

    /**
     * menuState is assigned before the switch so that updateTitle, called last, picks the new
     * mode's title.
     */
    private void setMenuState(int newState) {
        menuState=newState;
        switch (menuState) {
            case modeHome:
                // Each command is removed before the other is added, so only one of Exit and Close
                // is present at a time. MIDP ignores removing a command that is not attached.
                removeCommand(closeCommand);
                addCommand(exitCommand);
                buildMainMenu();
                break;
            case modeSettings:
                removeCommand(exitCommand);
                addCommand(closeCommand);
                buildSettingsMenu();
                break;
            case modeMessages:
                removeCommand(exitCommand);
                addCommand(closeCommand);
                buildMessagesMenu();
                break;
            case modeCamera:
                removeCommand(exitCommand);
                addCommand(closeCommand);
                buildCameraMenu();
                break;
            case modeMyStuff:
                removeCommand(exitCommand);
                addCommand(closeCommand);
                buildFileMenu();
                break;
            case modeEmpty:
                removeCommand(exitCommand);
                addCommand(closeCommand);
                buildEmptyMenu();
                break;
            // An unknown state swaps the commands but leaves the current entries in place, and its
            // title falls to the account form.
            default:
                removeCommand(exitCommand);
                addCommand(closeCommand);
        }
        updateTitle();
    }

    /**
     * The loader is made current first, then marked active and run on a new thread, so its work
     * does not block the UI thread.
     */
    public void startLoader() {
        Display.getDisplay(midlet).setCurrent(loader);
        loader.setActive(true);
        new Thread(loader).start();
    }

    /**
     * The Sony capture URL includes audio. Video titles get video mode unless
     * BacklightFlasher.delayMillis is non-zero, which forces audio mode.
     */
    private void openRecorder(String title) {
        AppState recorder=AppState.create(midlet,this,".3gp",null);
        recorder.captureUrl="capture://video";
        if(MainMidlet.isSony()) {
            recorder.captureUrl="capture://audio_video";
        }
        // For example, shootVideo with a non-zero BacklightFlasher.delayMillis first sets video
        // mode and then switches to audio mode. takePhoto always gets audio mode here.
        if (title.equals(shootVideo) || title.equals(recordVideo)) {
            recorder.videoEnabled=true;
            recorder.captureMode=AppState.MODE_VIDEO;
            DetailsForm.clipTitle=AppState.MODE_VIDEO;
            if(BacklightFlasher.delayMillis != 0) {
                recorder.videoEnabled=false;
                recorder.captureMode=AppState.MODE_AUDIO;
                DetailsForm.clipTitle=AppState.MODE_AUDIO;
            }
        } else {
            recorder.videoEnabled=false;
            recorder.captureMode=AppState.MODE_AUDIO;
            DetailsForm.clipTitle=AppState.MODE_AUDIO;
        }
        // init must precede start. recordNow is called only after start, and only for the
        // recordVideo label.
        recorder.init();
        recorder.start();
        if (title.equals(recordVideo)) {
            recorder.recordNow(true);
        }
        Display.getDisplay(midlet).setCurrent(recorder);
    }

    /**
     * A null key means a LoginForm result: ordinal 6 carries the title set by setCallback as
     * cookie, and any other ordinal just shows the menu. A non-null key with ordinal 1 is a
     * deferred action replayed after the browser loads.
     */
    public void putPair(int ordinal, Object key, Object cookie) {
        if(null==key) {
            switch(ordinal) {
            case 6:
                // After the screen change that the caller queued: the host reads the commands while showing it.
                postTask(new Runnable() {
                    public void run() {
                        setMenuState(modeHome);
                    }
                });
                // The cookie picks the message. "Change Password", for example, shows entry 77 and
                // returns. A null or unmatched cookie shows the user name plus entry 51.
                String title=(String)cookie;
                if(null != title) {
                    if (title.equals("Change Email")) {
                        MainMidlet.showInfoOn(StringTable.lookup(2,76),this);
                        return;
                    }
                    if (title.equals("Change Password")) {
                        MainMidlet.showInfoOn(StringTable.lookup(2,77),this);
                        return;
                    }
                    if (title.equals("Recover Lost Password")) {
                        MainMidlet.showInfoOn(StringTable.lookup(2,80),this);
                        return;
                    }
                    if (title.equals("Recover Lost User Id")) {
                        MainMidlet.showInfoOn(StringTable.lookup(2,81),this);
                        return;
                    }
                }
                MainMidlet.showInfoOn(LoginForm.userName+StringTable.lookup(2,51),this);
                return;
            default:
                Display.getDisplay(midlet).setCurrent(this);
                return;
            }
        }
        // In ordinal 1 every path returns, so showNotify at the end is reached only from ordinal 6
        // with a key that matches none of its cases.
        switch(ordinal) {
        case 1:
            if (key.equals(search)) {
                SearchPicker picker=new SearchPicker(browser,searchCommand,this);
                Display.getDisplay(midlet).setCurrent(picker);
                return;
            }
            if (key.equals(signOut)) {
                openSignIn();
                return;
            }
            if (key.equals(editProfile)) {
                openSignUp();
                return;
            }
            // refresh calls onEmpty, whose body is empty.
            if (key.equals(refresh)) {
                onEmpty();
                return;
            }
            // Deferred capture goes through openRecorder, not recordVideo or recordPhoto, so a
            // deferred takePhoto records in audio mode to a ".3gp" file.
            if (key.equals(takePhoto) || key.equals(shootVideo) || key.equals(recordVideo)) {
                openRecorder((String)key);
                return;
            }
            if(key.equals(sharedZone) || key.equals(myStuff) || key.equals(favorites) || key.equals("Inbox")) {
                openBrowser((String)key);
                return;
            }
            if(key.equals(syncDevice)) {
                openSync();
                return;
            }
            // A key matching none of the cases, such as editProfile being absent from the menu, is
            // dropped with no screen change.
            return;
        // With ordinal 6 and a key, refresh resets the browser, logs out and names the old user in
        // the message. Category keys report the user and the category.
        case 6:
            if (key.equals(refresh)) {
                browser.resetState();
                String oldUser=LoginForm.userName;
                LoginForm.logout();
                MainMidlet.showInfoOn(StringTable.lookup(2,53)+oldUser+StringTable.lookup(2,52),this);
                return;
            }
            if(key.equals(sharedZone) || key.equals(myStuff) || key.equals(favorites) || key.equals("Inbox")) {
                MainMidlet.showInfoOn(StringTable.lookup(2,53)+LoginForm.userName+StringTable.lookup(2,54)+key+StringTable.lookup(2,55),this);
                return;
            }
            break;
        default:
            return;
        }
        showNotify();
    }

    /**
     * Only ordinal 6 is handled. A refresh key logs out and breaks before showNotify. Every other
     * key shows a status message, which needs LoginForm.accountFlow to be non-null.
     */
    public void putValue(int ordinal, Object key) {
        switch (ordinal) {
        case 6:
            // A null key skips the logout branch and falls to the accountFlow messages.
            if (null!= key && key.equals(refresh)) {
                LoginForm.logout();
                // If the browser is on screen, it is only flagged to resume and is not made
                // current again.
                if(browser.isShown()) {
                    browser.markResumeRequested();
                }
                break;
            } else if (LoginForm.accountFlow.equals("Change Email")) {
                MainMidlet.showMessageAsync(StringTable.lookup(2,74));
            } else if (LoginForm.accountFlow.equals("Change Password")) {
                MainMidlet.showMessageAsync(StringTable.lookup(2,75));
            } else {
                MainMidlet.showMessageAsync(StringTable.lookup(2,56)+LoginForm.pendingUserName);
            }
            showNotify();
            break;
        default:
            break;
        }
    }

    /**
     * Without a login, a LoginForm is opened with this title as its ordinal-6 cookie, and entry 57
     * is shown over that form. putPair later handles the result.
     */
    private void openBrowser(String title) {
        if (!LoginForm.loggedIn) {
            LoginForm dialog=LoginForm.open(this);
            dialog.setCallback(6,this,title);
            MainMidlet.showInfoOn(StringTable.lookup(2,57),dialog);
            return;
        }
        // The old pending callback is cleared before the action is set, so a stale deferred action
        // cannot fire once loading ends.
        browser.clearPendingCallback();
        browser.markReset();
        browser.setAction(title);
        browser.showLoading();
        // When the browser is already current, the resume flag replaces setCurrent.
        if(browser.isShown()) {
            browser.markResumeRequested();
            return;
        }
        Display.getDisplay(midlet).setCurrent(browser);
    }

    /**
     * Sign-in and profile editing share one LoginForm path and differ only in the recoveryMenu flag.
     * Both report back through ordinal 6.
     */
    private void openSignIn() {
        LoginForm dialog=LoginForm.open(this);
        dialog.setCallback(6,this,null);
        dialog.recoveryMenu=false;
        Display.getDisplay(midlet).setCurrent(dialog);
    }

    private void openSignUp() {
        LoginForm dialog=LoginForm.open(this);
        dialog.setCallback(6,this,null);
        dialog.recoveryMenu=true;
        Display.getDisplay(midlet).setCurrent(dialog);
    }

    /**
     * Unlike openBrowser, a missing login shows entry 57 over the menu and opens no LoginForm.
     */
    private void openSync() {
        if (!LoginForm.loggedIn) {
            MainMidlet.showInfoOn(StringTable.lookup(2,57),this);
            return;
        }
        // The recipient form gets the browser, its report command and the sync label as its title.
        RecentRecipientsForm recp=RecentRecipientsForm.open(this,browser,browser.reportCommand,StringTable.lookup(2,26),false);
        Display.getDisplay(midlet).setCurrent(recp);
    }

    /**
     * Both openOptions and openTransport ask the flasher to sleep before showing their form.
     */
    private void openOptions() {
        BacklightFlasher.getInstance().requestSleep();
        OptionsForm options=new OptionsForm();
        Display.getDisplay(midlet).setCurrent(options);
    }

    private void openTransport() {
        BacklightFlasher.getInstance().requestSleep();
        TransportForm transport= new TransportForm(this);
        Display.getDisplay(midlet).setCurrent(transport);
    }

    public void onEmpty() {
    }

    /**
     * Clears UploadForm.pendingSend first, so capture started here begins without a pending send.
     */
    public void recordVideo(String title) {
        UploadForm.pendingSend=false;
        if (MainMidlet.videoCaptureSupported) {
            // If categories are not loaded yet, the browser's loading screen is shown with an
            // ordinal-1 callback for this title. putPair then finishes through openRecorder.
            if (!browser.isCategoryLoaded()) {
                browser.markReset();
                browser.setPendingCallback(1,this,title);
                browser.setAction(null);
                browser.showLoading();
                Display.getDisplay(midlet).setCurrent(browser);
                return;
            }
            // Unlike openRecorder, delayMillis is not consulted, so this path always selects video
            // mode.
            AppState recorder=AppState.create(midlet,this,".3gp",null);
            recorder.captureUrl="capture://video";
            if(MainMidlet.isSony()) {
                recorder.captureUrl="capture://audio_video";
            }
            // Video capture here writes ".3gp", as openRecorder does for the same menu titles.
            recorder.videoEnabled=true;
            recorder.captureMode=AppState.MODE_VIDEO;
            DetailsForm.clipTitle=AppState.MODE_VIDEO;
            recorder.init();
            recorder.start();
            // Recording is started only after start, and only for the recordVideo label.
            if (title.equals(recordVideo)) {
                recorder.recordNow(true);
            }
            Display.getDisplay(midlet).setCurrent(recorder);
            return;
        }
        // Devices without video capture get entry 79 over the menu.
        MainMidlet.showInfoOn(StringTable.lookup(2,79),this);
    }

    /**
     * Same gate and deferral as recordVideo, but the capture writes ".mpg" in audio mode with
     * video off, and never calls recordNow.
     */
    public void recordPhoto(String title) {
        UploadForm.pendingSend=false;
        if (MainMidlet.videoCaptureSupported) {
            if (!browser.isCategoryLoaded()) {
                browser.markReset();
                browser.setPendingCallback(1,this,title);
                browser.setAction(null);
                browser.showLoading();
                Display.getDisplay(midlet).setCurrent(browser);
                return;
            }
            AppState recorder=AppState.create(midlet,this,".mpg",null);
            recorder.captureUrl="capture://video";
            if(MainMidlet.isSony()) {
                recorder.captureUrl="capture://audio_video";
            }
            recorder.captureMode=AppState.MODE_AUDIO;
            DetailsForm.clipTitle=AppState.MODE_AUDIO;
            recorder.videoEnabled=false;
            recorder.init();
            recorder.start();
            Display.getDisplay(midlet).setCurrent(recorder);
            return;
        }
        // Uses showInfo, not showInfoOn, so the message has no explicit screen to return to.
        MainMidlet.showInfo(StringTable.lookup(2,78));
    }

    /**
     * Dispatches on the Action label with a chain of equals tests, and the first match returns. A
     * label matching none of them ends in the "not implemented" message.
     */
    public void handleAction(Action item) {
        String title=item.getLabel();
        // Actions with a url are handed to platformRequest. A true result means the MIDlet must
        // exit before the request proceeds, so notifyDestroyed follows. Failures are ignored and
        // the menu stays.
        if(null!=item.url) {
            try {
                if (midlet.platformRequest(item.url)) {
                    midlet.notifyDestroyed();
                }
            } catch (Exception e) {
            }
            return;
        }
        // Search, watchVideo and viewAlbums go straight to their screens. Of the three, only
        // search defers until categories are loaded, and none of them checks the login.
        if(title.equals(search)) {
            openSearch();
            return;
        }
        if(title.equals(watchVideo)) {
            browser.markReset();
            browser.setAction(watchVideo);
            browser.showLoading();
            Display.getDisplay(midlet).setCurrent(browser);
            return;
        }
        if(title.equals(viewAlbums)) {
            browser.markReset();
            browser.setAction(viewAlbums);
            browser.showLoading();
            Display.getDisplay(midlet).setCurrent(browser);
            return;
        }
        // Upload clears captureTitle and asks the browser to refresh before it shows the loading
        // screen.
        if(title.equals(upload)) {
            AppState.captureTitle=null;
            browser.markReset();
            browser.requestRefresh();
            browser.setAction(upload);
            browser.showLoading();
            Display.getDisplay(midlet).setCurrent(browser);
            return;
        }
        if(title.equals(fileCabinet)) {
            Display.getDisplay(midlet).setCurrent(loader);
            loader.setActive(false);
            new Thread(loader).start();
            return;
        }
        // Direct capture sets AppState.captureTitle to null. The two message entries below set it
        // to an empty string, and that value is the only difference between the paths here.
        if (title.equals(takePhoto)) {
            AppState.captureTitle=null;
            recordPhoto(title);
            return;
        }
        if (title.equals(shootVideo) || title.equals(recordVideo)) {
            AppState.captureTitle=null;
            recordVideo(title);
            return;
        }
        if (title.equals("Send Photo Message")) {
            AppState.captureTitle="";
            recordPhoto(takePhoto);
            return;
        }
        if (title.equals("Send Video Message")) {
            AppState.captureTitle="";
            recordVideo(shootVideo);
            return;
        }
        // The browser's action is set before the deferral, so the loading screen already targets
        // this category. Once categories are loaded, openBrowser adds the login check.
        if(title.equals(sharedZone) || title.equals(myStuff) || title.equals(favorites) || title.equals("Inbox")) {
            if (!browser.isCategoryLoaded()) {
                browser.markReset();
                browser.setAction(title);
                browser.setPendingCallback(1,this,title);
                browser.showLoading();
                Display.getDisplay(midlet).setCurrent(browser);
                return;
            }
            openBrowser(title);
            return;
        }
        // These four labels only change the menu mode. Close then returns to home through
        // commandAction.
        if(title.equals(settings)) {
            setMenuState(modeSettings);
            return;
        }
        if(title.equals(messages)) {
            setMenuState(modeMessages);
            return;
        }

        if(title.equals(broadcastPhoto)) {
            setMenuState(modeCamera);
            return;
        }

        if (title.equals(listMenu)) {
            setMenuState(modeMyStuff);
            return;
        }
        // Profile editing, sign-in and sync defer through the browser until categories are loaded,
        // then open their forms directly.
        if (title.equals(editProfile)) {
            if (!browser.isCategoryLoaded()) {
                browser.markReset();
                browser.setPendingCallback(1,this,editProfile);
                browser.showLoading();
                Display.getDisplay(midlet).setCurrent(browser);
                return;
            }
            openSignUp();
            return;
        }
        if(title.equals(signOut)) {
            if (!browser.isCategoryLoaded()) {
                browser.markReset();
                browser.setPendingCallback(1,this,signOut);
                browser.showLoading();
                Display.getDisplay(midlet).setCurrent(browser);
                return;
            }
            openSignIn();
            return;
        }
        // Logs out, rebuilds the home menu and shows entry 58 over it.
        if (title.equals(refresh)) {
            LoginForm.logout();
            setMenuState(modeHome);
            MainMidlet.showInfoOn(StringTable.lookup(2,58),this);
            return;
        }
        // The choice dialog lists entries 59 and 60 with cookie "upg". onDialogResult upgrades
        // only for index 1, the second entry. The exit dialog lists the same two entries in
        // reverse order, and its index 0 exits.
        if (title.equals(upgrade)) {
            Vector list=new Vector();
            list.addElement(StringTable.lookup(2,59));
            list.addElement(StringTable.lookup(2,60));
            ChoiceDialog dialog=ChoiceDialog.create(StringTable.lookup(2,61),list,this,"upg",this);
            Display.getDisplay(midlet).setCurrent(dialog);
            return;
        }
        if(title.equals(syncDevice)) {
            if (!browser.isCategoryLoaded()) {
                browser.markReset();
                browser.setPendingCallback(1,this,syncDevice);
                browser.showLoading();
                Display.getDisplay(midlet).setCurrent(browser);
                return;
            }
            openSync();
            return;
        }
        if(title.equals(deviceProperties)) {
            openOptions();
            return;
        }
        if(title.equals(diagnostics)) {
            openTransport();
            return;
        }
        if (title.equals(aboutScreen)) {
            AboutForm about=new AboutForm(this);
            Display.getDisplay(midlet).setCurrent(about);
            return;
        }
        // PIN entry is numeric, up to 20 characters, and comes back to onSubmit with cookie "exm".
        if(title.equals("Enable Extended Menu")) {
            TextInputScreen prompt=new TextInputScreen("Enter PIN",20,this,"exm",this);
            prompt.setConstraints(TextField.NUMERIC);
            Display.getDisplay(midlet).setCurrent(prompt);
            return;
        }
        // The prompt is prefilled with the current limit, and its result goes to the packet-size
        // branch of onSubmit.
        if(title.equals("Set Packet Size Limit")) {
            TextInputScreen prompt=new TextInputScreen("Enter size in bytes",20,this,"psize",this);
            prompt.setConstraints(TextField.NUMERIC);
            prompt.setString(packetSizeLimit);
            Display.getDisplay(midlet).setCurrent(prompt);
            return;
        }
        // useHttp true selects Http and false selects Tcp. The alert uses FOREVER, so it stays
        // until the user dismisses it.
        if(title.equals("Toggle transport")) {
            DownloadForm.useHttp=!DownloadForm.useHttp;
            String message="Tcp";
            if(DownloadForm.useHttp) {
                message="Http";
            }
            Alert info=new Alert("Transport changed",message+" transport is in effect",null,AlertType.INFO);
            info.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(info);
            return;
        }
        // Clears the stored records and asks for a restart.
        if(title.equals("Configure Transport")) {
            MainMidlet.clearRecords();
            MainMidlet.showInfo("Please restart the application for transport reconfiguration");
            return;
        }
        // Prompt of up to 100 characters, prefilled with the current masterUrl; onSubmit stores it
        // under the "master" cookie.
        if(title.equals("Set Master Server")) {
            TextInputScreen prompt=new TextInputScreen("Enter IP Address of Master",100,this,"master",this);
            prompt.setString(MainMidlet.masterUrl);
            Display.getDisplay(midlet).setCurrent(prompt);
            return;
        }
        // The version view is AboutForm with true. The About command opens the same form with
        // false.
        if(title.equals("Show Version Info")) {
            AboutForm about=new AboutForm(this,true);
            Display.getDisplay(midlet).setCurrent(about);
            return;
        }
        // Resets the session and confirms with a message.
        if(title.equals("Clear Cache")) {
            SessionManager.resetSession();
            MainMidlet.showInfo("Cache cleared");
            return;
        }
        // The admin "Device Properties" literal is a different entry from the deviceProperties
        // table label, which opens OptionsForm instead.
        if(title.equals("Device Properties")) {
            BacklightFlasher.getInstance().requestSleep();
            if(null==deviceScreen) {
                deviceScreen=new DeviceScreen(midlet,this);
            }
            deviceScreen.refresh();
            Display.getDisplay(midlet).setCurrent(deviceScreen);
            return;
        }
        // Flips midlet.cacheEnabled and reports the new value in an alert that stays until
        // dismissed.
        if(title.equals("Toggle Rms Use")) {
            midlet.cacheEnabled=!midlet.cacheEnabled;
            Alert info=new Alert("Rms","Use Rms set to "+midlet.cacheEnabled,null,AlertType.INFO);
            info.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(info);
            return;
        }
        // Shows the summary text from Log.
        if(title.equals("Show Stats")) {
            MainMidlet.showInfo(Log.summary());
            return;
        }
        MainMidlet.showInfo("Feature not implemented yet");
    }

    /**
     * callSerially runs the task on the UI event thread after pending repaints, which is why
     * putPair queues the menu rebuild this way.
     */
    public final void postTask(Runnable task) {
        display.callSerially(task);
    }

    public void onTick() {}

    /**
     * cookie names the dialog and must be a non-null String. The three tests use distinct
     * literals, so at most one branch runs.
     */
    public void onDialogResult(String title, int index, ChoiceDialog dialog, Object cookie) {
        String verb=(String)cookie;
        if (verb.equals("upg")) {
            // Index 1 tries the upgrade URL and then closes the app, whatever platformRequest
            // returns. A ConnectionNotFoundException shows "Upgrade failed!" and keeps the app
            // running.
            if (1==index) {
                try {
                    midlet.platformRequest(this.midlet.upgradeUrl);
                    midlet.notifyDestroyed();
                    return;
                } catch (ConnectionNotFoundException e) {
                    MainMidlet.showInfoOn("Upgrade failed!",this);
                    return;
                }
            }
            Display.getDisplay(midlet).setCurrent(this);
        }
        // "fupg" ends the app on every index. Index 0 first tries the upgrade URL, and a failure
        // there is ignored.
        if (verb.equals("fupg")) {
            if (0==index) {
                try {
                    midlet.platformRequest(this.midlet.upgradeUrl);
                    midlet.notifyDestroyed();
                } catch (ConnectionNotFoundException e) {
                }
            }
            midlet.notifyDestroyed();
        }
        // For "exit", index 0 calls midlet.exit and any other index returns to the menu.
        if (verb.equals("exit")) {
            if (0==index) {
                midlet.exit();
                return;
            }
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * Cancelling only matters for "fupg", which exits the app. Other cancels return to the menu,
     * which the dialog shows.
     */
    public void onDialogCancel(Object cookie) {
        String verb=(String)cookie;
        if (verb.equals("fupg")) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Defers until categories are loaded, with search as the ordinal-1 cookie. Otherwise it opens
     * a SearchPicker tied to the browser and the search command.
     */
    private void openSearch() {
        if (!browser.isCategoryLoaded()) {
            browser.markReset();
            browser.setPendingCallback(1,this,search);
            browser.showLoading();
            Display.getDisplay(midlet).setCurrent(browser);
        } else {
            SearchPicker picker=new SearchPicker(browser,searchCommand,this);
            Display.getDisplay(midlet).setCurrent(picker);
        }
    }

    /**
     * The About command's form, built with false.
     */
    private void openInfo() {
        AboutForm about=new AboutForm(this,false);
        Display.getDisplay(midlet).setCurrent(about);
    }

    /**
     * The title is refreshed before every command, including Back and Select, which are handed
     * to the superclass.
     */
    public void commandAction(Command command, Displayable displayable) {
        updateTitle();
        if (command==backCommand || command==selectCommand) {
            super.commandAction(command,displayable);
            return;
        }
        if (command==searchCommand) {
            openSearch();
            return;
        }
        if (command==infoCommand) {
            openInfo();
            return;
        }
        // Follows the same deferral as the signOut menu entry before opening the sign-in form.
        if(command==signOutCommand) {
            if (!browser.isCategoryLoaded()) {
                browser.markReset();
                browser.setPendingCallback(1,this,signOut);
                browser.showLoading();
                Display.getDisplay(midlet).setCurrent(browser);
                return;
            }
            openSignIn();
            return;
        }
        // Only logs out; the menu and title are not rebuilt here.
        if (command==refreshCommand) {
            LoginForm.logout();
            return;
        }
        // Close is attached only outside home mode, and it always returns to the home menu.
        if(command==closeCommand) {
            setMenuState(modeHome);
            return;
        }
        // Exit asks for confirmation first. Entries 60 and 59 are listed in that order, and the
        // result comes back to onDialogResult.
        if (command==exitCommand) {
            Vector list=new Vector();
            list.addElement(StringTable.lookup(2,60));
            list.addElement(StringTable.lookup(2,59));
            ChoiceDialog dialog=ChoiceDialog.create(StringTable.lookup(2,63),list,this,StringTable.lookup(2,64),this);
            Display.getDisplay(midlet).setCurrent(dialog);
        }
    }
}
