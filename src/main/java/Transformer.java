public interface Transformer
{
    public void init(ByteSource source) throws IllegalArgumentException;
    public int process(byte[] data, int offset);
    /**
     * finish is the only step declared to throw CodecException. init may reject its source with
     * IllegalArgumentException.
     */
    public int finish(byte[] data) throws CodecException;
}
