// Stand-in for a phone's media player: a camera that makes generated JPEG photos and 3GP clips, or a player that reads a stream and plays it for its length.
package stub.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * A camera (no stream) or a stream player. The player reads its stream whole on realize() and,
 * once started, runs for the duration held in the clip's mvhd box (0 when it has none), then posts
 * END_OF_MEDIA. Listeners are called with no lock held.
 */
public class StubPlayer implements Player, VolumeControl, VideoControl, RecordControl {

    private final boolean camera;
    private String type;
    private InputStream in;
    /** The bytes read from the stream. */
    private byte[] content;
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long mediaTime = 0;
    private long startedAt;
    private int loopCount = 1;
    private int loopsLeft;
    private int run = 0;
    private final Vector listeners = new Vector();
    private int level = 100;
    private boolean muted = false;
    private int displayMode = -1;
    private OutputStream recordStream = null;
    private long recordStart = -1;
    private long recorded = 0;

    public StubPlayer(InputStream in, String type) {
        this.in = in;
        this.type = type;
        camera = null == in;
        MIDletBridge.addMediaPlayer(this);
    }

    public void realize() throws MediaException {
        checkOpen();
        if (UNREALIZED != state) {
            return;
        }
        if (!camera) {
            byte[] data;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1;) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            in = null;
            content = data;
            boolean threeGp = data.length > 8 && "ftyp".equals(new String(data, 4, 4));
            boolean jpeg = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
            if (null == type) {
                type = threeGp ? "video/3gpp" : jpeg ? "image/jpeg" : null;
            }
            if (null == type || ("video/3gpp".equals(type) ? !threeGp : !jpeg)) {
                throw new MediaException("not " + (null == type ? "a known type" : type));
            }
            duration = threeGp ? durationOf(data) : 0;
        }
        state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (REALIZED == state) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        final int r;
        synchronized (this) {
            if (STARTED == state) {
                return;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            loopsLeft = loopCount;
            r = ++run;
        }
        send(PlayerListener.STARTED, new Long(mediaTime));
        if (!camera) {
            new Thread() {
                public void run() {
                    playUntilEnd(r);
                }
            }.start();
        }
    }

    private void playUntilEnd(int r) {
        while (true) {
            long end = Math.max(0, duration);
            synchronized (this) {
                if (r != run || STARTED != state) {
                    return;
                }
                long left = end - getMediaTime();
                if (left > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (loopsLeft < 0 || --loopsLeft > 0) {
                    mediaTime = 0;
                    startedAt = System.currentTimeMillis();
                } else {
                    mediaTime = end;
                    state = PREFETCHED;
                }
            }
            send(PlayerListener.END_OF_MEDIA, new Long(end));
        }
    }

    public void stop() throws MediaException {
        long at;
        synchronized (this) {
            checkOpen();
            if (STARTED != state) {
                return;
            }
            at = mediaTime = getMediaTime();
            state = PREFETCHED;
            run++;
            notifyAll();
        }
        stopRecord();
        send(PlayerListener.STOPPED, new Long(at));
    }

    public void deallocate() {
        checkOpen();
        try {
            stop();
        } catch (MediaException e) {
        }
        if (PREFETCHED == state) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (CLOSED == state) {
                return;
            }
            state = CLOSED;
            run++;
            notifyAll();
        }
        MIDletBridge.removeMediaPlayer(this);
        send(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        if (UNREALIZED == state || CLOSED == state) {
            throw new IllegalStateException();
        }
        if (camera) {
            throw new MediaException("a camera cannot seek");
        }
        boolean started = STARTED == state;
        if (started) {
            stop();
        }
        mediaTime = Math.max(0, Math.min(now, Math.max(0, duration)));
        if (started) {
            start();
        }
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        if (STARTED != state) {
            return mediaTime;
        }
        long now = mediaTime + System.currentTimeMillis() - startedAt;
        return camera ? now : Math.min(now, Math.max(0, duration));
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        checkOpen();
        return duration;
    }

    public String getContentType() {
        checkOpen();
        return type;
    }

    /**
     * JSR-135 setLoopCount throws IllegalStateException in the STARTED or CLOSED state. This stub
     * rejects only a count of 0, and playUntilEnd treats a negative count as looping until
     * stopped.
     */
    public void setLoopCount(int count) {
        if (0 == count) {
            throw new IllegalArgumentException();
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (null != listener) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] { this };
    }

    /** VolumeControl on every player; VideoControl and RecordControl on the camera. */
    public Control getControl(String name) {
        checkRealized();
        String s = name.substring(name.lastIndexOf('.') + 1);
        if ("VolumeControl".equals(s) || camera && ("VideoControl".equals(s) || "RecordControl".equals(s))) {
            return this;
        }
        return null;
    }

    // VolumeControl

    public void setMute(boolean mute) {
        // This stub posts VOLUME_CHANGED on every setMute and setLevel call, even when nothing
        // changes, whereas JSR-135 posts it when the volume state changes.
        muted = mute;
        send(PlayerListener.VOLUME_CHANGED, this);
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        send(PlayerListener.VOLUME_CHANGED, this);
        return level;
    }

    public int getLevel() {
        return level;
    }

    // VideoControl: the stand-in draws nothing on the canvas it is given

    public Object initDisplayMode(int mode, Object arg) {
        if (USE_DIRECT_VIDEO != mode || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("direct video on a Canvas only");
        }
        if (-1 != displayMode) {
            throw new IllegalStateException();
        }
        displayMode = mode;
        return null;
    }

    /**
     * This only checks that initDisplayMode came first. Nothing is drawn or hidden, whatever the
     * value.
     */
    public void setVisible(boolean visible) {
        if (-1 == displayMode) {
            throw new IllegalStateException();
        }
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        checkRealized();
        if (null != imageType && imageType.indexOf("jpeg") < 0 && imageType.indexOf("jpg") < 0) {
            throw new MediaException("unsupported snapshot type " + imageType);
        }
        try {
            // The snapshot is a generated 160x120 JPEG whose ball position follows the time in
            // tenths of a second, not a camera picture.
            return jpeg((int) (System.currentTimeMillis() / 100), 160, 120);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    // RecordControl: the clip's length is the time between startRecord and stopRecord

    public void setRecordStream(OutputStream stream) {
        if (null == stream) {
            throw new IllegalArgumentException();
        }
        if (-1 != recordStart || 0 != recorded) {
            throw new IllegalStateException();
        }
        recordStream = stream;
    }

    /**
     * Timing starts at once even when the player is not started, whereas JSR-135 keeps recording
     * on standby until the player starts.
     */
    public void startRecord() {
        if (null == recordStream) {
            throw new IllegalStateException();
        }
        if (-1 == recordStart) {
            recordStart = System.currentTimeMillis();
        }
    }

    public void stopRecord() {
        if (-1 != recordStart) {
            recorded += System.currentTimeMillis() - recordStart;
            recordStart = -1;
        }
    }

    /**
     * Writes a generated 3GP whose mvhd holds the recorded ms, not captured media. For example,
     * 1200 ms gives 1200 / 500 + 1 = 3 JPEG frames.
     */
    public void commit() throws IOException {
        stopRecord();
        if (null == recordStream) {
            throw new IllegalStateException();
        }
        recordStream.write(threeGp(recorded));
        recordStream.flush();
        recordStream = null;
        recorded = 0;
    }

    private void checkOpen() {
        if (CLOSED == state) {
            throw new IllegalStateException("closed");
        }
    }

    private void checkRealized() {
        checkOpen();
        if (UNREALIZED == state) {
            throw new IllegalStateException("not realized");
        }
    }

    /**
     * Listeners are called directly on the calling thread, or on the playback thread for
     * END_OF_MEDIA, whereas JSR-135 describes player events as asynchronous.
     */
    private void send(String event, Object data) {
        Object[] all;
        synchronized (listeners) {
            all = new Object[listeners.size()];
            listeners.copyInto(all);
        }
        for (int i = 0; i < all.length; i++) {
            ((PlayerListener) all[i]).playerUpdate(this, event, data);
        }
    }

    /** A generated picture: a gradient with a ball whose place follows the frame number. */
    static byte[] jpeg(int frame, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h; y++) {
            g.setColor(new Color(30, 60 + 150 * y / h, 140));
            g.drawLine(0, y, w, y);
        }
        g.setColor(Color.yellow);
        g.fillOval(frame * 5 % w, h / 3 + frame % 7, h / 4, h / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", out);
        return out.toByteArray();
    }

    /** A 3GP file: ftyp, moov holding an mvhd with the length in ms, and mdat with a JPEG frame per 500 ms. */
    static byte[] threeGp(long ms) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i <= ms / 500; i++) {
            frames.write(jpeg(i, 96, 72));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(20);
        d.writeBytes("ftyp3gp4");
        d.writeInt(0x200);
        d.writeBytes("3gp4");
        d.writeInt(8 + 108);
        d.writeBytes("moov");
        d.writeInt(108);
        d.writeBytes("mvhd");
        d.write(new byte[12]);
        d.writeInt(1000);
        d.writeInt((int) ms);
        d.writeInt(0x10000);
        d.writeShort(0x100);
        d.write(new byte[10]);
        int[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
        for (int i = 0; i < matrix.length; i++) {
            d.writeInt(matrix[i]);
        }
        d.write(new byte[24]);
        d.writeInt(2);
        d.writeInt(8 + frames.size());
        d.writeBytes("mdat");
        frames.writeTo(d);
        return out.toByteArray();
    }

    /** The length in ms from a version-0 mvhd box, or 0 when the file has none. */
    static long durationOf(byte[] b) {
        for (int i = 4; i + 24 <= b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd' && 0 == b[i + 4]) {
                long scale = readInt(b, i + 16);
                return scale > 0 ? readInt(b, i + 20) * 1000 / scale : 0;
            }
        }
        return 0;
    }

    private static long readInt(byte[] b, int p) {
        return (b[p] & 0xffL) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | b[p + 3] & 0xff;
    }
}
