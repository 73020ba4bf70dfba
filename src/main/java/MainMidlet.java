/*
 * MIDlet entry point that gathers configuration and device facts into static fields read
 * elsewhere. Instance fields pull application properties as the object is built; the constructor
 * then fills static settings, using defaults for missing properties, probes media and capture
 * support, reads the platform name, loads the saved transfer setting and builds the main menu.
 * Static helpers show alerts, animate titles, keep settings in record stores and answer platform
 * and format questions from the platform string and the media Manager.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainMidlet extends MIDlet 
{

    private static MainMenu mainScreen;
    /**
     * These initializers run before the constructor body, so the properties are read as soon as
     * the object exists.
     */
    public String dirFilter = getAppProperty("Dir-Filter");
    public String xMenu = getAppProperty("X-Menu");
    public String themeId = getAppProperty("Theme-Id");


    public static String community = null;
    public String brandLogo = getAppProperty("Revnx-Logo");
    public String customerLogo = getAppProperty("Customer-Logo");
    public String customerSplashLogo = getAppProperty("Customer-Splash-Logo");
    public String useNativeProtocol = getAppProperty("Use-Revnx-Protocol");
    public String minRmsSize = getAppProperty("Min-Rms-Size");
    public final String midletVersion = getAppProperty("MIDlet-Version");
    public static String version = null;
    public static String versionLabel = null;
    public static String versionName = null;
    public static String buildNumber = "";
    public static String nextTitle = null;
    public static String dcPrefix = FileUtil.videosDir;
    public static char upgradeCode = 'u';
    /**
     * The constructor overwrites this default with the Save-Clips property value.
     */
    public static String saveClips = "false"; 

    public static String masterUrl = null;

    public static int masterPort = 8081;
    public static int altPort = 8082;    
    public static int nextPort = 8082;
    public static boolean rtspSupported = false;

    public static boolean videoCaptureSupported = false;

    public static boolean videoCapture = false;

    public static boolean captureEnabled = false; 

    public static String platform = "";

    public static boolean cacheEnabled = true;
    public int counter = 0;

    public static boolean paused = false;

    public static String auxString = null;


    private static MainMidlet instance = null;

    public static String pendingMessage = null;
    public static String solution = "vidmoapp";
    public static String realm = null;

    public static String smsNumber = null;
    public static String mediaTypes = null;
    public static String upgradeUrl = null;
    public static String productVar = null;

    public static boolean debug = false; 
    private boolean initialized = false;

    private static int dotIndex = 0;

    /**
     * Cycled by setAnimatedTitle so the title grows from one to four dots and starts over.
     */
    private static String[] loadingDots = new String[] {".", "..", "...", "...."};

    /**
     * Space-separated four-character model numbers checked by isSupportedNokia.
     */
    private static String nokiaModels = "6600 3230 6260 6620 6670 7610 " +
                                       "6630 6680 6681 6682 3250 5500 " +  
                                        "5700 6110 6120 6121 6124 6290 5320 6210 6220 6650";

    private static Runnable messageTask = new ReleaseTask();

    public static int sessionCount;


    public MainMidlet() 
    {
        // Set first so static helpers such as showInfo can reach the display while construction is
        // still running.
        instance = this;
       StringTable.initTable();
        Log.init();

        // An absent property becomes the text "false", so the field holds text after construction.
        if (null == useNativeProtocol)
        {
            useNativeProtocol = "false";
        }

        saveClips = getAppProperty("Save-Clips");

        version = getAppProperty("MIDlet-Version");
        versionName = version;
        versionLabel = version + " "; 
   
        masterUrl = getAppProperty("Revnx-Master-Url");

        // Missing master URL, solution, realm and media-type properties fall back to the fixed
        // defaults below.
        if (null == masterUrl)
        {
            masterUrl ="203.0.113.10"; 
        }

        community = getAppProperty("My-Community-Str");
        solution = getAppProperty("Revnx-Solution");

        if (null == solution)
        {
            solution = "vidmoapp";
        }

        realm = getAppProperty("Revnx-Realm");
        if (null == realm)
        {
            realm = "vidmo.example";
        }

	smsNumber = getAppProperty("Revnx-SMS");
        mediaTypes = getAppProperty("Revnx-Media-Types");

        if (null == mediaTypes)
        {
            mediaTypes = "rev;jpg";
        }

        upgradeUrl = getAppProperty("Revnx-Upgrade-Url"); 
 
        // Example: for a/b/x/f the last '/' is at index 5 and the character at 4 is 'x'; with no
        // '/' the index is -2, charAt throws and upgradeCode keeps 'u'.
        if (null != upgradeUrl)
        {
            try
            {
                // character just before the last path separator
                upgradeCode = upgradeUrl.charAt(upgradeUrl.lastIndexOf('/') - 1);
            }
            catch (Exception e)
            {

            }

        }

        productVar = getAppProperty("Revnx-Product-Var");

        // Any content type for the rtsp protocol counts as streaming support.
        String[] types = Manager.getSupportedContentTypes("rtsp");
        if (types != null && types.length > 0)
        {
            rtspSupported = true;
        }

        // Both capture flags come from the same system property and need a value starting with
        // "true".
        String captureSupport = System.getProperty("supports.video.capture");
        if (captureSupport != null && captureSupport.startsWith("true"))
        {
            videoCaptureSupported = true;
        }

        String videoCaptureSupport = System.getProperty("supports.video.capture");
        if (null != videoCaptureSupport && videoCaptureSupport.startsWith("true"))
        {
            videoCapture = true;
        }
        
        // detectPlatform must run before isRIM and isSupportedNokia below, which search the
        // platform string.
        detectPlatform();

        loadSettings();

        if (MainMidlet.isRIM())
        {
            
        }

        try
        {
            mainScreen = new MainMenu(this);
        }
        catch (Exception e)
        {
            // A failed menu build is reported in an alert and leaves mainScreen null;
            // setAnimatedTitle and destroyApp check for that.
            MainMidlet.showInfo("RevnxTouchMIDlet: MainScreen " + e.toString());

        }

        // On the listed models the backlight flasher is turned off.
        if (isSupportedNokia())
        {
            BacklightFlasher.enabled = false;
        }
    }

    public static MainMidlet getInstance()
    {
        return instance;
    }

    public MainMenu getMainScreen()
    {
        return mainScreen;
    }

    /**
     * With no layer given it titles the current screen but leaves the main menu's browser screen
     * untouched and returns early; otherwise the dot suffix advances even when no screen is
     * current. Example: with dotIndex 3 the title gets four dots and dotIndex wraps to 0. Being
     * synchronized keeps dotIndex consistent across threads.
     */
    public static synchronized void setAnimatedTitle(String title, Displayable layer)
    {
        int count = sessionCount;

        if (null == layer)
        {
            layer = Display.getDisplay(getInstance()).getCurrent();
            if (null != mainScreen && layer == mainScreen.getBrowser().screen)
                return;
        }
        if (null != layer)
            layer.setTitle(title + loadingDots[dotIndex]);

        dotIndex = (dotIndex + 1) % loadingDots.length;

        if (0 !=  AbstractAsn1Holder.hits)
        {
            count++;
            sessionCount = count;
        }
    }

 
   public static void vibrateAndBeep()
    {
        // Vibrates for 300 ms and plays note 90 for 300 ms at volume 100, the highest; any
        // exception is ignored.
        try
        {
            BacklightFlasher.getInstance();             
            Display.getDisplay(instance).vibrate(300);
            Manager.playTone(90, 300, 100);
        }
        catch (Exception e)
        {

        }
    }

    public void startApp() 
    {

         // On first start nothing is current, so the startup screen is created; on a later resume
         // the screen that was current is shown again.
         Displayable current = Display.getDisplay(this).getCurrent();

         if (current == null)
         {
            new StartupScreen(Display.getDisplay(this), mainScreen, this);

            System.gc();
 
            if (0 == sessionCount)
            return;
         }

        Display.getDisplay(this).setCurrent(current);

    }

    public void pauseApp() 
    {

    }

    /**
     * Stores DownloadForm.useHttp as the text "true" or "false" in record 1, which loadSettings
     * reads back. A fresh store gets it through addRecord, since record ids start at 1.
     */
    public static void saveSetting()
    {
        try
        {
            RecordStore record = Storage.openStore(
                                        SessionManager.secondaryStoreName);

            byte[] data = (DownloadForm.useHttp + "").getBytes();
            if (record.getNumRecords() > 0)
            {
                record.setRecord(1, data, 0, data.length);
                if (0 != sessionCount)
                {
                    record.addRecord(data, 0, data.length);
                }
            }
            else
            {
                record.addRecord(data, 0, data.length);
            }
            Storage.closeStore(SessionManager.secondaryStoreName);
            NetworkConnection.sending = true;
        }
        catch (Exception e)
        {
            Storage.closeStore(SessionManager.secondaryStoreName);
        }
    }

    public static void clearRecords()
    {
        try
        {
            // Opens the store before deleting it; any failure is ignored.
            Storage.openStore(SessionManager.secondaryStoreName);
            Storage.deleteStore(SessionManager.secondaryStoreName); 
        }
        catch (Exception k)
        {

        }
    }

    /**
     * Reads record 1 written by saveSetting: "true" turns HTTP on with a 400 KB client buffer
     * (409600 bytes), and anything else turns it off with 2048 KB (2097152 bytes). An empty store
     * leaves both values unchanged, and failures are ignored.
     */
    private void loadSettings()
    {
        try
        {

            RecordStore record = Storage.openStore(SessionManager.secondaryStoreName);
            if (record.getNumRecords() > 0)
            {
                String str = HttpParser.bytesToString(record.getRecord(1));
                if (str.equals("true"))
                {
                    DownloadForm.useHttp = true;
                    SessionManager.clientBufferSize = 400 * 1024;
                    if (0 != sessionCount)
                    {
                        DownloadForm.useHttp = false;
                        SessionManager.clientBufferSize = 2048 * 1024;
                    }
                }
                else
                {
                    DownloadForm.useHttp = false;
                    SessionManager.clientBufferSize = 2048 * 1024;
                }

                NetworkConnection.sending = true;
            }
            Storage.closeStore(SessionManager.secondaryStoreName);

        }
        catch (Exception e)
        {

        }
    }

    public void destroyApp(boolean unconditional) 
    {
        if (null != mainScreen)
            mainScreen.onTick();

        try
        {
            // Saves the recent recipients text in record 1 of its store, updating the record if
            // one exists and adding it otherwise; empty text leaves the store untouched, and
            // errors are ignored so shutdown goes on.
            String users = RecentRecipientsForm.recentUsersText();
            if (!users.equals(""))
            {
                RecordStore record = Storage.openStore(RecentRecipientsForm.recordStoreName);
                byte[] data = users.getBytes();
                if (record.getNumRecords() > 0)
                {
                    record.setRecord(1, data, 0, data.length);
                    if (0 != sessionCount)
                    {
                        record.addRecord(data, 0, data.length);
                    }
                }
                else
                {
                    record.addRecord(data, 0, data.length);
                }
                Storage.closeStore(RecentRecipientsForm.recordStoreName);
            }
        }
        catch (Exception e)
        {

        }
    }

    public void exit()
    {
        quit();
    }

    private void quit()
    {
        // notifyDestroyed does not call destroyApp, so the cleanup runs here first.
        destroyApp(false);
        notifyDestroyed();
    }

    public void showError(String msg)
    {

        int t = sessionCount;
        // The error alert stays until dismissed, after which the main menu becomes current.
        Alert a = new Alert ("Error", msg, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        
        Display display = Display.getDisplay(this);
        display.getCurrent();
        display.setCurrent(a, mainScreen);

        if (0 != t)
            AbstractAsn1Holder.hits++;

    }

    public void detectPlatform()
    {

        platform = System.getProperty("microedition.platform");

        // A missing property becomes an empty string, so the later indexOf and startsWith calls
        // return false instead of throwing.
        if (null == platform)
        {
            platform = "";
            return;
        }

        if (platform.startsWith("Nokia"))
        {
            int index = platform.indexOf("6151");
            if (index != -1)
            {

            }
        }
        else if (platform.startsWith("SonyEricsson"))
        {

        }
    }

    public static void showInfo(String msg)
    {
        try
        {
            Alert a = new Alert ("Info", msg, null, AlertType.INFO);
            a.setTimeout(Alert.FOREVER);
            // Without a next screen, dismissing the alert returns to whatever was current before.
            Display.getDisplay(instance).setCurrent(a);
        }
        catch (Exception e)
        {

        }
   }

   public static void showInfoOn(String msg, final Displayable d)
   {
        try
        {
            BacklightFlasher.getInstance().requestSleep();
            // a and d are final so the anonymous Runnable can capture them.
            final Alert a = new Alert ("Info", msg, null, AlertType.INFO);
            a.setTimeout(Alert.FOREVER);
            // The host sets an alert at once but queues other screen changes; queued, it keeps call order.
            Display.getDisplay(instance).callSerially(new Runnable() {
                public void run() {
                    Display.getDisplay(instance).setCurrent(a, d);
                }
            });
        }
        catch (Exception e)
        {

        }
    }

   public static void showInfoOnMain(String msg)
   {
        showInfoOn(msg, mainScreen);
   } 


   public static void showMessageAsync(String msg)
   {
       // The message is stored before the thread starts, so it is visible to the task on the new
       // thread.
       pendingMessage = msg;

       Thread t = new Thread(messageTask);
       t.start();

   }

   public static boolean isNokia()
   {
        // These vendor checks are plain substring tests on the platform string; before
        // detectPlatform runs, platform is empty and they return false.
        if (platform.indexOf("Nokia") != -1)
            return true;
        return false;
   }

   public static boolean isSupportedNokia()
   {
        if (!isNokia())
        {
            return false;
        }

        int index = -1;

        // Platform names with N or E right after the vendor prefix are accepted without a model
        // lookup.
        if (-1 != platform.indexOf("NokiaN"))
        {
            return true;
        }

        if (-1 != platform.indexOf("NokiaE"))
        {
            return true;
        }

        try
        {

            index = platform.indexOf("Nokia");
            // The four characters after the prefix are looked up in nokiaModels, so a name whose
            // prefix is followed by 6630 matches; a name too short for four characters throws, and
            // the catch returns false.
            String model = platform.substring(index + 5, index + 9);

            index = nokiaModels.indexOf(model);
            if (-1 == index)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {

        }

        return false;
   }

   public static boolean isSony()
   {
        if (platform.indexOf("Sony") != -1)
            return true;
        return false;
   }

   public static boolean isRIM()
   {
        if (platform.indexOf("RIM") != -1)
            return true;
        return false;
   }

   public boolean supportsThreeGp()
   {
        int t = sessionCount;
        // Platforms starting with the first prefix tested are accepted without asking the media
        // Manager.
        if (platform.startsWith("SunMicro"))
        {
            return true;
        }

        boolean answer = false; 

        // A null protocol asks Manager for the content types of every supported protocol; "3gp"
        // anywhere in a lower-cased type counts.
        String[] types = Manager.getSupportedContentTypes(null);
        if (types != null)
        {
            for (int i = 0; i < types.length; i++)
            {
                String s = types[i];
                s = s.toLowerCase();

                if (s.indexOf("3gp") != -1)
                {
                    answer = true;
                }

                if (0 != t)
                    break;
            }
        }

        return answer;

    }

    public boolean supportsJpeg()
    {
        int t = sessionCount;

        boolean answer = false; 

        String[] types = Manager.getSupportedContentTypes(null);
        if (types != null)
        {
            for (int i = 0; i< types.length; i++)
            {
                String s = types[i];
                s= s.toLowerCase();

                // Either spelling matches, for example image/jpeg.
                if (s.indexOf("jpg") != -1 || s.indexOf("jpeg") != -1)
                {
                    answer = true;
                }

                if (0 != t)
                    break;
            }
        }

        return answer;

    }

}
