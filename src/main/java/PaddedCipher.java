/**
 * Buffers whole blocks for the engine and pads the last one with Pkcs7Padding. Decryption holds
 * the last block back until doFinal, which strips the padding or throws CodecException.
 */
public class PaddedCipher implements BufferedCipher {
    private SymmetricEngine engine;
    private Padding padding = new Pkcs7Padding();
    private boolean forEncryption;
    private byte[] buf;
    private int bufOff;

    public PaddedCipher(SymmetricEngine engine) {
        this.engine = engine;
        buf = new byte[engine.getBlockSize()];
    }

    public void init(boolean forEncryption, CipherParams params) {
        this.forEncryption = forEncryption;
        bufOff = 0;
        engine.init(forEncryption, params);
    }

    /**
     * Encryption leaves room for the padding (a whole block when the input fills its blocks);
     * decryption of whole blocks keeps the full ciphertext length.
     */
    public int getOutputSize(int length) {
        int total = length + bufOff;
        int leftOver = total % buf.length;
        if (leftOver == 0) {
            return forEncryption ? total + buf.length : total;
        }
        return total - leftOver + buf.length;
    }

    /**
     * A full buffer is only processed when more input follows, so doFinal always has a block.
     */
    public int processBytes(byte[] in, int inOff, int length, byte[] out, int outOff) {
        int resultLen = 0;
        int gapLen = buf.length - bufOff;
        if (length > gapLen) {
            System.arraycopy(in, inOff, buf, bufOff, gapLen);
            resultLen += engine.processBlock(buf, 0, out, outOff);
            bufOff = 0;
            length -= gapLen;
            inOff += gapLen;
            while (length > buf.length) {
                resultLen += engine.processBlock(in, inOff, out, outOff + resultLen);
                length -= buf.length;
                inOff += buf.length;
            }
        }
        System.arraycopy(in, inOff, buf, bufOff, length);
        bufOff += length;
        return resultLen;
    }

    public int doFinal(byte[] out, int outOff) throws CipherException {
        int resultLen = 0;
        try {
            if (forEncryption) {
                if (bufOff == buf.length) {
                    resultLen = engine.processBlock(buf, 0, out, outOff);
                    bufOff = 0;
                }
                padding.addPadding(buf, bufOff);
                resultLen += engine.processBlock(buf, 0, out, outOff + resultLen);
            } else {
                if (bufOff != buf.length) {
                    throw new DecodeException("last block incomplete in decryption");
                }
                resultLen = engine.processBlock(buf, 0, buf, 0) - padding.padCount(buf);
                System.arraycopy(buf, 0, out, outOff, resultLen);
            }
        } finally {
            bufOff = 0;
        }
        return resultLen;
    }
}
