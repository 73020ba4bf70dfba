/*
 * Shows the progress screen for an upload and holds the state an upload works with. One shared
 * form is created or reset by getInstance; startUploadFile and startUploadBytes record the source,
 * cancel any running FileUploadThread and start a new one on this form. The static accessors at
 * the end give other classes in the package read and write access to the private fields and to
 * showDetails. Back during a running upload asks for confirmation, and choosing to cancel stops
 * the thread and rewinds its session state.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class UploadForm extends BaseScreen implements CommandListener, UiListener, NavigationListener {
   private MainMidlet midlet;
   private Displayable previousScreen;
   private String filePath;
   private byte[] fileData = null;
   private Command uploadBackCommand;
   private String serverUrl;
   private InputStream sharedInputField;
   private long bytesSent = 0L;
   /**
    * Only one upload thread is kept, shared by every instance; each start cancels the one before.
    */
   private static FileUploadThread uploadThread = null;
   public static boolean uploadActive = false;
   public static int progressCount = 0;
   public static int errorCount = 0;
   public static String lastStatus = "";
   public static long totalBytes = 0L;
   public static long expectedBytes = 0L;
   public static boolean cancelled = false;
   public static int retryCount = 0;
   public static String uploadUrl = null;
   public static boolean uploadFinished = false;
   public static boolean pendingSend = false;
   private boolean firstRun = true;
   private Display display;
   public String title = null;
   public String description = null;
   public String category = null;
   public String channel = null;
   public String tags = "";
   public String uploaderName = "";
   public String mimeType = null;
   private static Vector pendingUploads = new Vector();
   private static OutputStream outputStream = null;
   /**
    * Stream stored by setSharedInput and released by closeSharedInput.
    */
   private static InputStream sharedInput = null;
   public static RecordStore recordStore = null;
   private ByteArrayOutputStream dataBuffer = null;
   private StatusListener progressListener = null;
   public static int errorCode;
   private ByteArrayOutputStream uploadBuffer = null;
   /**
    * Single shared form handed out by getInstance.
    */
   private static UploadForm instance;
   private ValueEncoder callback = null;
   private Object callbackData = null;

   /**
    * Swaps the select command for a Back command, since the screen only shows progress, then
    * starts the frame timer.
    */
   private UploadForm(MainMidlet parent, Displayable prev, String file) {
      super(null, "Clipshare", null, MainMenu.activeTheme);
      this.timer = new FrameTimer();
      this.owner = this;
      this.midlet = parent;
      this.display = Display.getDisplay(parent);
      this.previousScreen = prev;
      this.filePath = null;
      this.setTitle("Uploading, please wait...");
      this.uploadBackCommand = new Command("Back", Command.BACK, 1);
      this.addCommand(this.uploadBackCommand);
      this.removeCommand(this.selectCommand);
      this.showScreen(this);
      this.layoutItems();
      this.timer.start();
      this.setBusy(false);
      this.serverUrl = null;
      this.sharedInputField = null;
      this.uploadBuffer = new ByteArrayOutputStream();
   }

   /**
    * Reuses the instance, clearing the file path, server URL and shared input field and giving it
    * a fresh upload buffer so nothing from an earlier upload carries over.
    */
   public static UploadForm getInstance(MainMidlet parent, Displayable prev) {
      if(null == instance) {
         instance = new UploadForm(parent, prev, null);
         if(0 == BacklightFlasher.delayMillis) {
            return instance;
         }
      }

      instance.midlet = parent;
      instance.previousScreen = prev;
      instance.filePath = null;
      instance.setTitle("Uploading, please wait...");
      instance.setBusy(false);
      instance.serverUrl = null;
      instance.sharedInputField = null;
      instance.uploadBuffer = new ByteArrayOutputStream();
      return instance;
   }

   public void setCallback(ValueEncoder callback, Object obj) {
      this.callback = callback;
      this.callbackData = obj;
   }

   public void setProgressListener(StatusListener listener) {
      this.progressListener = listener;
   }

   /**
    * Rebuilds the status list: an "Uploading..." line while not completed, then title, file name,
    * size and channel; an exception skips the rest of the update.
    */
   private void showDetails(long len, boolean completed) {
      try {
         this.clearMenu();
         if(!completed) {
            this.addAction(new Action(this, "Uploading..."));
         }

         this.addAction(new Action(this, "Title: " + HttpParser.unescapeXml(this.title)));

         try {
            // Shows the name after the last '/'; when filePath is null the call throws and the
            // catch adds the path unchanged.
            this.addAction(new Action(this, "File: " + this.filePath.substring(this.filePath.lastIndexOf(47) + 1)));
         } catch (Exception e) {
            this.addAction(new Action(this, "File: " + this.filePath));
         }

         // Size rounded up to whole kilobytes.
         long kilobytes = len / 1024L;
         // 2049 bytes gives 2 + 1 = 3 K, while exactly 2048 gives 2 K.
         if(len % 1024L > 0L) {
            kilobytes += 1L;
         }

         this.addAction(new Action(this, "Length: " + kilobytes + " K"));
         // Channel names starting with "null's" are left off; a null channel throws here and the
         // outer catch ends the update.
         if(!this.channel.startsWith("null\'s")) {
            this.addAction(new Action(this, "Channel: " + HttpParser.unescapeXml(this.channel)));
         }

         this.layoutItems();
         this.repaint();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The field is cleared only after close succeeds; a close that throws leaves it set.
    */
   public static void closeSharedInput() {
      try {
         if(sharedInput != null) {
            sharedInput.close();
            sharedInput = null;
         }
      } catch (Exception e) {
         ;
      }

   }

   public void showNotify() {
      this.setTheme(MainMenu.activeTheme);
   }

   public void handleAction(Action action) {
   }

   public final void postTask(Runnable task) {
      this.display.callSerially(task);
   }

   public void setServerUrl(String url) {
      this.serverUrl = url;
   }

   /**
    * Each start sets one of filePath and fileData and clears the other; uploadFinished is reset
    * before the new thread starts.
    */
   public void startUploadFile(String path) {
      this.filePath = path;
      this.fileData = null;
      uploadFinished = false;
      if(uploadThread != null) {
         uploadThread.cancel();
         uploadThread = null;
      }

      uploadThread = new FileUploadThread(this);
      uploadThread.start();
   }

   public void startUploadBytes(byte[] data) {
      this.fileData = data;
      this.filePath = null;
      uploadFinished = false;
      if(uploadThread != null) {
         uploadThread.cancel();
         uploadThread = null;
      }

      uploadThread = new FileUploadThread(this);
      uploadThread.start();
   }

   public void commandAction(Command command, Displayable screen) {
      if(command == this.uploadBackCommand) {
         // A running thread leads to a two-choice dialog built from string-table entries;
         // otherwise Back drops the data and returns at once.
         if(uploadThread != null && false != uploadThread.running) {
            Vector choices = new Vector();
            choices.addElement(StringTable.lookup(2, 59));
            choices.addElement(StringTable.lookup(2, 60));
            ChoiceDialog confirm = ChoiceDialog.create("Cancel upload?", choices, this, "", this);
            Display display = Display.getDisplay(this.midlet);
            display.setCurrent(confirm);
         } else {
            this.fileData = null;
            Display display = Display.getDisplay(this.midlet);
            display.setCurrent(this.previousScreen);
            // Asks for the dropped byte array to be reclaimed.
            System.gc();
         }
      }

   }

   /**
    * Index 0 returns to this screen with the upload still running; any other choice drops the
    * data, cancels the thread, rewinds its session if it has one and goes back.
    */
   public void onDialogResult(String title, int index, ChoiceDialog dismissed, Object context) {
      if(0 == index) {
         Display display = Display.getDisplay(this.midlet);
         display.setCurrent(this);
      } else {
         this.fileData = null;
         if(uploadThread != null) {
            uploadThread.cancel();
            if(FileUploadThread.getSession(uploadThread) != null) {
               FileUploadThread.getSession(uploadThread).rewindState();
            }
         }

         Display display = Display.getDisplay(this.midlet);
         display.setCurrent(this.previousScreen);
         System.gc();
      }

   }

   /**
    * Dismissing the dialog keeps the upload and returns to this screen.
    */
   public void onDialogCancel(Object context) {
      Display display = Display.getDisplay(this.midlet);
      display.setCurrent(this);
   }

   /**
    * Each setter among these accessors returns the value it stored, so a call can be used inside
    * an expression.
    */
   static long getBytesSent(UploadForm form) {
      return form.bytesSent;
   }

   static long setBytesSent(UploadForm form, long bytesSent) {
      return form.bytesSent = bytesSent;
   }

   static ValueEncoder getCallback(UploadForm form) {
      return form.callback;
   }

   static ValueEncoder setCallbackFor(UploadForm form, ValueEncoder callback) {
      return form.callback = callback;
   }

   static Object getCallbackData(UploadForm form) {
      return form.callbackData;
   }

   static byte[] getData(UploadForm form) {
      return form.fileData;
   }

   static byte[] setData(UploadForm form, byte[] data) {
      return form.fileData = data;
   }

   static String getFilePath(UploadForm form) {
      return form.filePath;
   }

   static String setFilePath(UploadForm form, String filePath) {
      return form.filePath = filePath;
   }

   static String getServerUrl(UploadForm form) {
      return form.serverUrl;
   }

   static MainMidlet getMidlet(UploadForm form) {
      return form.midlet;
   }

   static Displayable getPrevious(UploadForm form) {
      return form.previousScreen;
   }

   static StatusListener getProgressListener(UploadForm form) {
      return form.progressListener;
   }

   static ByteArrayOutputStream getUploadBuffer(UploadForm form) {
      return form.uploadBuffer;
   }

   static ByteArrayOutputStream setUploadBuffer(UploadForm form, ByteArrayOutputStream buffer) {
      return form.uploadBuffer = buffer;
   }

   /**
    * Replaces the reference without closing the stream it held.
    */
   static InputStream setSharedInput(InputStream input) {
      return sharedInput = input;
   }

   /**
    * Returns the shared input that closeSharedInput closes, without closing it.
    */
   static InputStream getSharedInput() {
      return sharedInput;
   }

   /**
    * Lets package code refresh the status list; len is the byte count, shown rounded up to whole
    * kilobytes.
    */
   static void showDetailsOf(UploadForm form, long len, boolean completed) {
      form.showDetails(len, completed);
   }
}
