/**
 * Pairs a byte source with a key size in bits. Neither can change after construction.
 */
public class KeyGenParams {
    public KeyGenParams(ByteSource source, int count) {
        source_ = source;
        count_ = count;
    }

    public ByteSource getSource() {
        return source_;
    }

    public int getCount() {
        return count_;
    }

    private ByteSource source_;
    private int count_;
}
