// Stand-in for the phone's media Manager, put before microemu-midp: microemu's tones and audio players, plus a generated camera and a stream player (no rtsp).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stub.media.StubPlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /** The stand-in device's content types: its camera records 3GP clips and takes JPEG photos. */
    private static final String[] TYPES = { "video/3gpp", "image/jpeg" };

    public static String[] getSupportedContentTypes(String protocol) {
        if (null == protocol || "capture".equals(protocol)) {
            // Only the camera's types, though the stream createPlayer also plays WAV, AU, MP3 and
            // MIDI; JSR-135 lists every supported type for null.
            return (String[]) TYPES.clone();
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        for (int i = 0; i < TYPES.length; i++) {
            if (null == contentType || TYPES[i].equals(contentType)) {
                return new String[] { "capture" };
            }
        }
        return new String[0];
    }

    /** Only the camera: capture://video and capture://audio_video. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (null == locator) {
            throw new IllegalArgumentException();
        }
        // Any other locator, even the tone device's, throws MediaException here; JSR-135's Manager
        // opens a tone player for it.
        if (!locator.startsWith("capture://") || locator.indexOf("video") < 0) {
            throw new MediaException("no player for " + locator);
        }
        return new StubPlayer(null, TYPES[0]);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (null == stream) {
            throw new IllegalArgumentException();
        }
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (null != type && !TYPES[0].equals(type) && !TYPES[1].equals(type)) {
            throw new MediaException("unsupported type " + type);
        }
        return new StubPlayer(stream, type);
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
