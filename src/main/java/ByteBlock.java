/**
 * One clip of a downloaded list. A clip stored in the record store is kept under its name, the
 * clip index as text, so the store name is the same whether built from name or from clipId.
 */
public class ByteBlock {
    public int length;
    // Start of the clip within the clip data: the running total of the earlier clips' sizes.
    public int offset;
    // Bytes read so far through a BoundedInputStream.
    public int position = 0;
    public int clipId;
    public int recordId = 0;
    // Result of storing the clip, 0 when it could not be stored.
    public int status = 0;
    public String name;
    // The clip's bytes while they are held in memory.
    public byte[] data = null;

    /**
     * The offset the list gives and the clip type are not kept; clips are placed by start.
     */
    public ByteBlock(int size, int listOffset, String type, int start, int index) {
        length = size;
        offset = start;
        clipId = index;
        name = "" + index;
    }
}
