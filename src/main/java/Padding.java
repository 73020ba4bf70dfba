public interface Padding
{
    public void init(ByteSource source) throws IllegalArgumentException;
    public int addPadding(byte[] data, int offset);
    /**
     * padCount is the only step declared to throw CodecException. init may reject its source with
     * IllegalArgumentException.
     */
    public int padCount(byte[] data) throws CodecException;
}
