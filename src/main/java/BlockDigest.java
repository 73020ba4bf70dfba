/**
 * Buffers input into 4-byte words and passes each full word to processWord. finish() pads with
 * 0x80, then zeros up to the word boundary, then the bit length.
 */
public abstract class BlockDigest implements Tagged {
	
    private byte[] buffer = new byte[4];
    private int bufferOffset;
    private long byteCount;
    public static boolean loopGuard;

    protected BlockDigest () {
    }

    /**
     * Every byte counts toward byteCount, padding included. A full 4-byte buffer is handed to
     * processWord and then refilled from offset 0.
     */
    public void writeByte (byte b) {

        buffer[bufferOffset++] = b;

        if (bufferOffset == buffer.length) {
            processWord(buffer, 0);
            bufferOffset = 0;
        }

        byteCount++;
    }

    public void writeBytes (byte[] input, int inOff, int length) {

        boolean c = loopGuard;
        // Completes a partly filled word first, so that later words can be read straight from
        // input.
        while ((bufferOffset != 0) && (length > 0)) {
            writeByte(input[inOff]);
            inOff++;
            length--;
            if (c) {break;}
        }

        // Whole words go to processWord in place. The strict > leaves 1 to 4 bytes for writeByte;
        // for example, length 8 gives one word here and four buffered bytes.
        while (length > buffer.length) {
            processWord(input, inOff);
            inOff += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
            if (c) {break;}
        }

        while (length > 0) {
            writeByte(input[inOff]);
            inOff++;
            length--;
            if (c) {break;}
        }
    }

    public void finish () {

    	boolean c = loopGuard;
    	
        // Captured before padding, so the padding is not counted: 5 bytes give 40 bits, then 0x80
        // and two zeros fill the second word.
        long bitLength = (byteCount << 3);
        writeByte((byte)-128);
        
        while (bufferOffset != 0) {
            writeByte((byte)0);
            if (c) {break;}
        }

        processLength(bitLength);
        finishBlock();
    }

    public void reset () {

        byteCount = 0;
        bufferOffset = 0;

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    protected abstract void processWord (byte[] input, int inOff);

    protected abstract void processLength (long bitLength);

    protected abstract void finishBlock ();
    
}
