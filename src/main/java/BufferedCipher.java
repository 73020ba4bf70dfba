/**
 * A block cipher fed with bytes in any amounts. doFinal finishes the last block.
 */
public interface BufferedCipher {
    void init(boolean forEncryption, CipherParams params);

    int getOutputSize(int length);

    int processBytes(byte[] in, int inOff, int length, byte[] out, int outOff);

    int doFinal(byte[] out, int outOff) throws CipherException;
}
