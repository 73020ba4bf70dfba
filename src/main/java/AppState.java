import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The camera screen and the clip player screen. With a captureUrl it is the recorder: it shows the
 * camera, takes a photo (videoEnabled false) or records a clip, and hands the media on through
 * DetailsForm, ChannelSelectForm and UploadForm (Settings hands a picked file on the same way).
 * Without one it is DownloadForm's player: it shows the download's lines and plays its clips in
 * turn as DownloadThread reports them loaded. Clip indices are 1-based, as in DownloadForm.
 */
public class AppState extends Canvas implements CommandListener, PlayerListener, ValueEncoder, ValueComparator
{
    public static final String MODE_VIDEO = "video";
    public static final String MODE_AUDIO = "audio";

    /** Preset title of the capture; "" for a message, which is shared once uploaded. */
    public static String captureTitle = null;
    /** The user a reply goes to; the uploaded reply is shared with this user. */
    public static String recipient = null;

    /** The clip being played. */
    public static int currentIndex = 0;
    /** Set once the player is closed, so clips that still arrive are not played. */
    public static boolean frozen = false;
    /** Set by the player's Stop and Back; the download loop ends on it. */
    public static boolean stopRequested = false;
    public static DownloadForm owner = null;
    private static Vector clips = new Vector();

    public String captureUrl = null;
    public String captureMode = MODE_VIDEO;
    public boolean videoEnabled = false;
    /** A streaming (rtsp) address, played instead of the downloaded clips. */
    public String url = null;
    /** The screen shown on Back, and after errors. */
    public Displayable screen;

    private MainMidlet midlet;
    private String extension;
    private Player player = null;
    private RecordControl recorder = null;
    private ByteArrayOutputStream recording = null;
    private byte[] data = null;
    private String file = null;
    private DetailsForm details = null;
    private Command backCommand;
    private Command captureCommand;
    private Command stopCommand;
    private Vector lines = new Vector();
    private String message = null;
    private Image picture = null;
    private boolean busy = false;
    private boolean ready = false;
    private int loaded = 0;
    private int volume = 100;

    private AppState(MainMidlet midlet, Displayable returnTo, String extension)
    {
        this.midlet = midlet;
        this.screen = returnTo;
        this.extension = extension;
    }

    public static AppState create(MainMidlet midlet, Displayable returnTo, String extension, Object unused)
    {
        return new AppState(midlet, returnTo, extension);
    }

    public static void setClips(Vector list)
    {
        clips = list;
    }

    /**
     * Called after captureUrl and videoEnabled are set (recorder) or before any clip (player).
     */
    public void init()
    {
        backCommand = new Command("Back", Command.BACK, 1);
        stopCommand = new Command("Stop", Command.SCREEN, 2);
        addCommand(backCommand);
        if (null == captureUrl) {
            currentIndex = 0;
            stopRequested = false;
            loaded = 0;
            ready = false;
            addCommand(stopCommand);
        } else {
            captureCommand = new Command(videoEnabled ? "Record" : "Capture", Command.SCREEN, 2);
            addCommand(captureCommand);
        }
        setCommandListener(this);
    }

    /** Opens the camera on this canvas. */
    public void start()
    {
        try {
            player = Manager.createPlayer(captureUrl);
            player.realize();
            VideoControl video = (VideoControl)player.getControl("VideoControl");
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            video.setVisible(true);
            player.start();
        } catch (Exception e) {
            closePlayer();
            appendLine(e.toString());
        }
    }

    /** True starts recording at once. */
    public void recordNow(boolean now)
    {
        if (now && videoEnabled && null != player) {
            capture();
        }
    }

    /** A photo is taken at once; a clip starts recording here and ends on Stop. */
    private void capture()
    {
        try {
            if (!videoEnabled) {
                data = ((VideoControl)player.getControl("VideoControl")).getSnapshot(null);
            } else {
                recorder = (RecordControl)player.getControl("RecordControl");
                recording = new ByteArrayOutputStream();
                recorder.setRecordStream(recording);
                recorder.startRecord();
                removeCommand(captureCommand);
                addCommand(stopCommand);
                repaint();
                return;
            }
        } catch (Exception e) {
            appendLine(e.toString());
            return;
        }
        closePlayer();
        send(data, null);
    }

    private void endRecording()
    {
        try {
            recorder.stopRecord();
            recorder.commit();
            data = recording.toByteArray();
        } catch (Exception e) {
            appendLine(e.toString());
            return;
        } finally {
            recorder = null;
            recording = null;
            removeCommand(stopCommand);
            addCommand(captureCommand);
        }
        closePlayer();
        send(data, null);
    }

    /** The file type: a picked file's extension, the clip's extension, or jpg for a photo. */
    private String fileExtension()
    {
        if (null != file) {
            return file.substring(file.lastIndexOf('.') + 1);
        }
        return MODE_VIDEO.equals(captureMode) ? extension.substring(1) : "jpg";
    }

    /**
     * Hands captured bytes, or a picked file's path, to DetailsForm. Its Back returns to the camera
     * (or, for a file, to the file browser).
     */
    void send(byte[] bytes, String path)
    {
        data = bytes;
        file = path;
        details = new DetailsForm(captureTitle, null == path ? this : screen, this, null);
        Display.getDisplay(midlet).setCurrent(details);
    }

    /** DetailsForm's Back: the camera starts again for another take. */
    public void putValue(int type, Object value)
    {
        if (8 == type && null == file) {
            data = null;
            start();
        }
    }

    /**
     * 8: DetailsForm was submitted, so the channel or album is picked next. 17: the upload is
     * done; a message or a reply is then shared through the browser's share path.
     */
    public void putPair(int type, Object key, Object value)
    {
        if (8 == type) {
            ChannelSelectForm form = ChannelSelectForm.getInstance(details, this, null);
            form.selectMode("." + fileExtension());
            Display.getDisplay(midlet).setCurrent(form);
        } else if (17 == type && (null != recipient || null != captureTitle)) {
            NextState.sharedItem = UploadForm.uploadUrl;
            RecentRecipientsForm.selectedUsers.removeAllElements();
            if (null != recipient) {
                RecentRecipientsForm.selectedUsers.addElement(recipient);
            }
            recipient = null;
            ClipBrowserScreen browser = midlet.getMainScreen().getBrowser();
            browser.commandAction(browser.shareCommand, browser);
        }
    }

    /** The channel or album (target: its url) is picked: the upload starts. */
    public boolean onTargetChosen(ChannelSelectForm form, Object context, Object target)
    {
        form.saveLastUpload();
        UploadForm upload = UploadForm.getInstance(midlet, screen);
        upload.title = DetailsForm.clipTitle;
        upload.description = DetailsForm.clipDesc;
        upload.category = (String)target;
        upload.channel = ChannelSelectForm.getCurrentTitle();
        upload.tags = DetailsForm.visibility;
        upload.mimeType = fileExtension();
        upload.setCallback(this, null);
        upload.setProgressListener(midlet.getMainScreen().getBrowser());
        Display.getDisplay(midlet).setCurrent(upload);
        if (null != file) {
            upload.startUploadFile(file);
        } else {
            upload.startUploadBytes(data);
        }
        return true;
    }

    /** The channel step was left: back to the details. */
    public void onTargetCancel(Object context)
    {
        Display.getDisplay(midlet).setCurrent(details);
    }

    /** A clip is loaded. Streamed clips (markReady) play as they come, others once all are in. */
    public synchronized void addClip(String name, int length)
    {
        loaded++;
        if (null == player && null == picture) {
            playNext();
        }
    }

    /** The download's clips can be played while the rest still loads. */
    public void markReady()
    {
        ready = true;
    }

    private synchronized void playNext()
    {
        closePlayer();
        picture = null;
        if (frozen || stopRequested || currentIndex >= loaded || (!ready && loaded < clips.size())) {
            setBusy(currentIndex < clips.size() && !frozen && !stopRequested);
            // with moderate buffering the loader waits until the player asks for the next clip
            if (null != owner) {
                owner.cancel();
            }
            return;
        }
        currentIndex++;
        try {
            if (null != url) {
                player = Manager.createPlayer(url);
            } else {
                // without the cache a single clip is written to its own file, closed once loaded
                InputStream in = !MainMidlet.cacheEnabled && 1 == DownloadForm.count
                        ? FileUtil.openInputStream(FileUtil.openConnection(Settings.baseUrl + "1." + DownloadForm.fileType, Connector.READ))
                        : DownloadForm.openClipStream(currentIndex);
                if (MediaItem.isImageFile("." + DownloadForm.fileType)) {
                    picture = Image.createImage(in);
                    if (OptionsForm.scaleImages) {
                        picture = fit(picture, getWidth(), getHeight());
                    }
                } else {
                    player = Manager.createPlayer(in, "3gp".equals(DownloadForm.fileType) ? "video/3gpp" : "video/" + DownloadForm.fileType);
                }
            }
            if (null != player) {
                player.addPlayerListener(this);
                player.realize();
                VideoControl video = (VideoControl)player.getControl("VideoControl");
                if (null != video) {
                    video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                    video.setVisible(true);
                }
                setVolume(0);
                player.start();
            }
            setBusy(false);
        } catch (Exception e) {
            closePlayer();
            appendLine(e.toString());
        }
        // the loader waits for the player to take a clip before it buffers the next
        if (null != owner) {
            owner.cancel();
        }
    }

    /** The image scaled (nearest pixel, same aspect) to the largest size that fits w x h. */
    private static Image fit(Image src, int w, int h)
    {
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (sw * h > sh * w) {
            h = sh * w / sw;
        } else {
            w = sw * h / sh;
        }
        if (w <= 0 || h <= 0 || (w == sw && h == sh)) {
            return src;
        }
        int[] in = new int[sw * sh];
        int[] out = new int[w * h];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[(y * sh / h) * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    public void playerUpdate(Player p, String event, Object value)
    {
        if (p == player && (END_OF_MEDIA.equals(event) || ERROR.equals(event))) {
            playNext();
        }
    }

    private void setVolume(int step)
    {
        volume = Math.max(0, Math.min(100, volume + step));
        try {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {
        }
    }

    private synchronized void closePlayer()
    {
        if (null != player) {
            player.close();
            player = null;
        }
    }

    /** Ends playback and the download. */
    private void stopPlayer()
    {
        stopRequested = true;
        DownloadForm.stopDownload();
        closePlayer();
        setBusy(false);
    }

    public void close()
    {
        frozen = true;
        closePlayer();
    }

    /** Drops what is shown and played, before an error is reported over this screen. */
    public void clear()
    {
        closePlayer();
        picture = null;
        lines.removeAllElements();
        setBusy(false);
    }

    public void appendLine(String text)
    {
        lines.addElement(text);
        repaint();
    }

    public void clearLines()
    {
        lines.removeAllElements();
        repaint();
    }

    public void addMessage(String text)
    {
        message = text;
        repaint();
    }

    /** The address the clip comes from, shown on the status line until a message replaces it. */
    public void setSource(String source)
    {
        addMessage(source);
    }

    public void setBusy(boolean busy)
    {
        this.busy = busy;
        repaint();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (backCommand == command) {
            if (null == captureUrl) {
                frozen = true;
                stopPlayer();
            } else {
                recipient = null;
                closePlayer();
            }
            Display.getDisplay(midlet).setCurrent(screen);
        } else if (captureCommand == command) {
            capture();
        } else if (stopCommand == command) {
            if (null != recorder) {
                endRecording();
            } else {
                stopPlayer();
            }
        }
    }

    /** Hot keys: Up or 2 raises the volume, Down or 8 lowers it; Fire moves on from a picture. */
    protected void keyPressed(int key)
    {
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (Exception e) {
        }
        if (KEY_NUM2 == key || UP == action) {
            setVolume(10);
        } else if (KEY_NUM8 == key || DOWN == action) {
            setVolume(-10);
        } else if (FIRE == action && null != picture && currentIndex < loaded) {
            playNext();
        }
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        int lineHeight = g.getFont().getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (null != picture) {
            g.drawImage(picture, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xffffff);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String)lines.elementAt(i), 2, i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (null != message) {
            g.drawString(message, 2, h - lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // busy: a white dot; recording: a red one
        if (busy || null != recorder) {
            g.setColor(null != recorder ? 0xff0000 : 0xffffff);
            g.fillArc(w - 12, 2, 10, 10, 0, 360);
        }
    }
}
