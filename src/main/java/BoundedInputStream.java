/*
 * Reads from a wrapped stream but stops once the shared ByteBlock's position reaches its length,
 * adding each byte actually read to that position. attach rebinds the block and source and
 * restarts the count at zero, so one instance can be reused for several blocks. Mark, reset, skip
 * and close do nothing.
 */
import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends InputStream {
    private InputStream source_;
    private ByteBlock block_;

    // Constructor
    public BoundedInputStream(final ByteBlock block, final InputStream source) {
        attach(block, source);
    }

    // Attach
    public void attach(final ByteBlock block, final InputStream source) {
        block_ = block;
        // The position is reset here because read checks it against length, so a reused block
        // would otherwise end at once.
        block_.position = 0;
        source_ = source;
    }

    // Available
    public int available() {
        return block_.length - block_.position;
    }

    // Close
    public void close() {
    }

    // MarkSupported
    public boolean markSupported() {
        return false;
    }

    // Reset
    public void reset() {
    }

    // Skip
    public long skip(long value) {
        return 0;
    }

    // Read
    public int read() throws IOException {
        if(block_.position >= block_.length) return -1;

        int b = source_.read();
        if(b != -1) ++block_.position;
        return b;
    }

    // Read
    public int read(final byte[] dest, final int offset, final int length) throws IOException {
        try {
            if(block_.position >= block_.length) return -1;

            int bytesLeft = block_.length - block_.position;
            // Caps the request at the bytes left in the block, e.g. length 10, position 7 and a
            // request of 5 asks the source for only 3.
            int max = (bytesLeft < length) ? bytesLeft : length;

            int bytes = source_.read(dest, offset, max);

            // A -1 from the source leaves the position unchanged, so later calls still ask the
            // source.
            if(bytes != -1) block_.position += bytes;

            return bytes;
        } catch (IOException e) {
            Log.debug("read: throwing " + e.toString());
            throw e;
        }
    }
}
