/**
 * Pairs a byte source with a count. Neither can change after construction.
 */
public class IndexedValue {
    public IndexedValue(ByteSource target, int count) {
        target_ = target;
        count_ = count;
    }

    public ByteSource getTarget() {
        return target_;
    }

    public int getCount() {
        return count_;
    }

    private ByteSource target_;
    private int count_;
}
