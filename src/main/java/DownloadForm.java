/*
 * Download screen plus the static state a DownloadThread shares with clip consumers: a single
 * loader thread, the shared network input and output streams, and a vector of clip blocks whose
 * bytes sit either in memory or in a per-clip record store. startDownload replaces any running
 * loader, and callers then fetch clips by 1-based index through hasPendingClip, openClipStream,
 * loadClip and deleteClip, some of which wake the loader after freeing memory. stopDownload
 * cancels the loader and closes both streams. Package helpers expose a form's private fields and
 * the static state to other classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class DownloadForm extends BaseScreen implements CommandListener, UiListener {

    private MainMidlet midlet;

    private Displayable returnScreen;

    private String label;

    private Command stopCommand;

    private Command backCommand;

    private String url;

    private InputStream input;

    /**
     * Only one loader exists across all forms; it is static so stopDownload and the clip methods
     * can reach it without a form.
     */
    private static DownloadThread loader = null;
    
    public static boolean started = false; 

    public static boolean completed = false; 
    public static boolean interrupted = false; 

    public static int count = 0;

    public static int lastIndex = 0;

    public static String fileType = "";

    public static int clipTotal = 0;

    public static int currentClip = 0;

    public static int dataEnd = 0;

    public static boolean useHttp = false;

    public static boolean resumed = false;

    public static int state = 0;

    private Display display;

    /**
     * Clip i, counting from 1, is element i-1; each ByteBlock holds the clip's bytes in data or,
     * when data is null, in the store named "clip.rev" plus its clipId.
     */
    private static Vector clips = new Vector();

    /**
     * Shared with other classes through getOutput/setOutput and getInput/setInput; closeInput and
     * closeOutput null them after closing.
     */
    private static OutputStream outputStream = null;
    private static InputStream inputStream = null;

    public static RecordStore recordStore = null;

    private ByteArrayOutputStream buffer = null;

    public static AppState logger = null;

    public static int errorCode;

    // Header and list bytes of the current file, which clip offsets leave out.
    public static int headerLength = 0;

    // Failed requests in a row; the retry back-off grows with it.
    public static int failedRequests = 0;

    // Set while DownloadThread.send runs its download loop.
    public static boolean downloading = false;

    private static int counter = 0;

    public DownloadForm(MainMidlet midlet, Displayable parent, String label) {
        // Builds the form with the active theme, adds Stop and Back, shows itself and starts its
        // frame timer; url stays null until setUrl or setUrlOf is called.
        super(null, "Vidmo", null, MainMenu.activeTheme);
        timer = new FrameTimer();
        owner = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        returnScreen = parent;
        this.label = label;
        this.setTitle("Vidmo Download");

        stopCommand = new Command("Stop", Command.SCREEN, 2);
        backCommand = new Command("Back", Command.BACK, 1);
        this.addCommand(backCommand);
        this.addCommand(stopCommand);

        showScreen(this);
        this.layoutItems();
        timer.start();

        url = null;
        input = null;
    }

    public void cancel()
    {
        if (null != loader) 
        {
            loader.wakeWaiters();
        }
    }

    public static boolean hasPendingClip()
    {
        // With BacklightFlasher.delayMillis zero, the result is true only when caching is on,
        // AppState.currentIndex is non-zero and below count, and that clip's block has no bytes in
        // memory; for example currentIndex 2 with count 5 reads element 1.
        boolean t = BacklightFlasher.delayMillis == 0;

        if (((AppState.currentIndex < count) || (!t))
            && MainMidlet.cacheEnabled)
        {

            if ((0 != AppState.currentIndex) ||(!t))
            {
                ByteBlock block = (ByteBlock)clips.elementAt(AppState.currentIndex - 1);
                if (null == block.data)
                {
                    return true;
                }
            }
        }
 
        return false;
    }

    /**
     * Returns a clip's bytes once: in-memory data is handed over and dropped from the block, and
     * otherwise record 1 of the clip's store is read and the store deleted. Null comes back when
     * caching is off or any step fails, such as an index out of range.
     */
    public static byte[] loadClip(int clipIndex)
    {
        byte[] data = null;
        if (MainMidlet.cacheEnabled)
        {
            try
            {
                ByteBlock clipBlock = (ByteBlock)clips.elementAt(clipIndex - 1);
                if (null != clipBlock.data)
                {

                    data = clipBlock.data;

                    clipBlock.data = null;
                }
                else
                {
                     RecordStore store = Storage.openStore("clip.rev" + clipBlock.clipId);
                     data = store.getRecord(1);

                    Storage.deleteStore("clip.rev" + clipBlock.clipId);
                }
            }
            catch (Exception e)
            {

            }
        }

        return data;
    }

    public static void deleteClip(int clipIndex)
    {
        // Clips still held in memory are left alone while BacklightFlasher.delayMillis is zero;
        // otherwise the clip's store is removed. Failures, including a bad index, are ignored.
        try
        {
            ByteBlock clipBlock = (ByteBlock)clips.elementAt(clipIndex - 1);
            if ((null != clipBlock.data) && (BacklightFlasher.delayMillis == 0))
            {
                return;
            }

            Storage.openStore("clip.rev" + clipBlock.clipId);
            Storage.deleteStore("clip.rev" + clipBlock.clipId);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Opens a stream over one clip. Without caching it wraps the shared network input together
     * with the clip's block; with caching it reads memory or the clip's store, frees what it can
     * and wakes the loader. Null means paused or failed.
     */
    public static InputStream openClipStream(int clipIndex) throws Exception
    {
        InputStream inputStr = null;

        // This lookup sits outside the try, so a bad index throws to the caller instead of
        // returning null.
        ByteBlock clipBlock = (ByteBlock)clips.elementAt(clipIndex - 1);
        if (!MainMidlet.cacheEnabled)
        {
            
            inputStr = new BoundedInputStream(clipBlock, inputStream);
        }
        else
        {
            try
            {
                if (MainMidlet.paused)
                {
                    // While paused no stream is opened; the buffered count is reset and the loader
                    // woken.
                    Storage.bufferedBytes = 0;
                    if (null != loader) 
                    {
                        loader.wakeWaiters();
                    }
                    return null;
                }

                RecordStore store = null;

                if (null == clipBlock.data)
                {
                    store = Storage.openStore("clip.rev" + clipBlock.clipId);

                    byte[] data = store.getRecord(1);
                    Storage.closeStore("clip.rev" + clipBlock.clipId);
                
                    inputStr = new ByteArrayInputStream(data);

                    // Only when saveClips is exactly "false" is the store deleted once its bytes
                    // are in memory.
                    if (MainMidlet.saveClips.equals("false"))
                    {
                        Storage.deleteStore("clip.rev" + clipBlock.clipId);

                        // The block at AppState.currentIndex, not clipIndex, is passed to
                        // Storage.saveClip; only a nonzero id lets its memory copy be dropped and
                        // the id recorded.
                        ByteBlock previousClipBlock = (ByteBlock)clips.elementAt(AppState.currentIndex - 1);
                        if (null != previousClipBlock.data) 
                        {
                            int id = Storage.saveClip("clip.rev", previousClipBlock.data, "" + previousClipBlock.clipId);
                            if (0 != id)
                            {
                                previousClipBlock.data = null;
                                previousClipBlock.recordId = id;
                                if (null != loader) 
                                {
                                    loader.wakeWaiters();
                                }
                            }

                            if (BacklightFlasher.delayMillis == 0)
                            {
                                return inputStr;
                            }
                        }

                        if (null != loader) 
                        {
                            loader.wakeWaiters();
                        }
                    }
                }
                else
                {
                    inputStr = new ByteArrayInputStream(clipBlock.data);

                    // The block gives up its bytes, so this in-memory copy can be opened only
                    // once.
                    clipBlock.data = null;

                   Storage.bufferedBytes = 0;
                    if (null != loader) 
                    {
                        loader.wakeWaiters();
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, such as a store that cannot be read, yields null rather than an
                // exception.
                return null;
            }
        }

        return inputStr;
    }

    public static void closeInput()
    {
        try
        {
            if (null != inputStream)
            {
                // The field is nulled only after a successful close; if close throws, the stream
                // stays set.
                inputStream.close();
                inputStream = null;
            }
        }
        catch (Exception e)
        {

        }
    }

    public static void closeOutput()
    {
        try
        {
            if (outputStream != null)
            {
                outputStream.close();
                outputStream = null;
            }
        }
        catch (Exception e)
        {

        }
    }

    public void showNotify()
    {
        setTheme(MainMenu.activeTheme);
    }

    public void handleAction(Action action)
    {

    }

    public final void postTask(Runnable runner)
    {
        // Display.callSerially runs the task on the UI thread in order with user events, so other
        // threads can change the screen through it.
        display.callSerially(runner);
    }

    public void logMessage(String text)
    {
       
        // Messages reach the shared logger only while a loader exists.
        if (null != loader)
        {
           logger.addMessage(text);
        }
    }

    public void setUrl(String text)
    {
        url = text;
    }

    public void handleEvent(Cancelable evt)
    {

    }

    public void setLabel(String text)
    {
        label = text;
    }

    public static int getCounter()
    {
        return counter;
    }

    public void startDownload()
    {
        // Any running loader is cancelled first, so only one thread fills the shared clip state;
        // the new thread is passed to DownloadThread.launchFor before it starts.
        currentClip = 0;

        if (null != loader)
        {
            loader.cancel();
            loader = null;
        }
        loader = new DownloadThread(this);
        DownloadThread.launchFor(loader);
        loader.start();
    }

    public static void stopDownload()
    {
        // Cancels and drops the loader, then closes and clears both shared streams.
        if (null != loader)
        {
            loader.cancel();
            loader = null;
        }
        closeInput();
        closeOutput();
    }

    public void commandAction(Command command, Displayable screen)
    {
        if(command == stopCommand)
        {
            // Stop cancels the loader but keeps this screen up while BacklightFlasher.delayMillis
            // is zero.
            if (null != loader)
            {
                loader.cancel();
            }
            if (BacklightFlasher.delayMillis == 0)
            {
                return;
            }
        }

        if(command == backCommand)
        {
            // Back only marks the loader inactive, without cancelling it, and returns to the
            // screen given at construction.
            if(loader != null)
            {
                loader.active = false;
            }
            Display.getDisplay(midlet).setCurrent(returnScreen);
        }
    }

    public static boolean isRunning()
    {
        // False with no loader; otherwise the loader's active flag, which Back clears.
        if (null == loader)
        {
            return false;
        }
        return loader.active;
    }

    static int setCounter(int i)
    {
        return counter = i;
    }

    static String getUrl(DownloadForm form)
    {
        return form.url;
    }

    static MainMidlet getMidlet(DownloadForm form)
    {
        return form.midlet;
    }

    static Vector getClips()
    {
        return clips;
    }

    static int addCounter(int i)
    {
        return counter += i;
    }

    static OutputStream getOutput()
    {
        return outputStream;
    }

    static OutputStream setOutput(OutputStream os)
    {
        return outputStream = os;
    }

    static InputStream getInput()
    {
        return inputStream;
    }

    static InputStream setInput(InputStream ins)
    {
        return inputStream = ins;
    }

    static int counterValue()
    {
        return counter;
    }

    /**
     * Post-increment: with counter at 4 this returns 4 and leaves 5, while addCounter(1) would
     * return 5.
     */
    static int nextCounter()
    {
        return counter++;
    }

    static Displayable getDisplayable(DownloadForm form)
    {
        return form.returnScreen;
    }

    static ByteArrayOutputStream getBuffer(DownloadForm form)
    {
        return form.buffer;
    }

    static ByteArrayOutputStream setBuffer(DownloadForm form, ByteArrayOutputStream buffer)
    {
        return form.buffer = buffer;
    }

    static String getLabel(DownloadForm form)
    {
        return form.label;
    }

    static String setUrlOf(DownloadForm form, String url)
    {
        return form.url = url;
    }

}
