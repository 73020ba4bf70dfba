/**
 * PKCS#1 v1.5 block padding around an RSA engine. Encryption writes 0x02, nonzero random bytes, a
 * zero byte and the data (at least 11 bytes of padding per block); decryption checks and strips
 * that form.
 */
public class BlockPadding implements CipherCodec {
    private PublicKeyEngine engine;
    private ByteSource random;
    private boolean forEncryption;

    public BlockPadding(PublicKeyEngine engine) {
        this.engine = engine;
    }

    public void init(boolean forEncryption, CipherParams params) {
        // A RandomizedParams carries the random source for padding and wraps the parameters passed
        // to the engine.
        if (params instanceof RandomizedParams) {
            random = ((RandomizedParams) params).getRandom();
            params = ((RandomizedParams) params).getParameters();
        }
        engine.init(forEncryption, params);
        this.forEncryption = forEncryption;
    }

    public int getInputBlockSize() {
        int size = engine.getInputBlockSize();
        // Encryption takes ten bytes fewer than the engine: the 2 marker, eight or more padding
        // bytes and the zero separator.
        return forEncryption ? size - 10 : size;
    }

    public int getOutputBlockSize() {
        int size = engine.getOutputBlockSize();
        return forEncryption ? size : size - 10;
    }

    public byte[] process(byte[] input, int offset, int length) throws CodecException {
        if (!forEncryption) {
            // Decryption lets the engine recover the block, then strips the padding.
            return decodeBlock(engine.process(input, offset, length));
        }
        if (length > getInputBlockSize()) {
            throw new DecodeException("input data too large");
        }
        byte[] block = new byte[engine.getInputBlockSize()];
        // padEnd indexes the zero separator; e.g. a 63-byte block with 10 data bytes gives padEnd
        // 52 and padding at 1 to 51.
        int padEnd = block.length - length - 1;
        random.nextBytes(block);
        block[0] = 2;
        for (int i = 1; i != padEnd; i++) {
            // Zero random bytes are redrawn so the first zero after the marker is the separator.
            while (block[i] == 0) {
                block[i] = (byte) random.nextInt();
            }
        }
        block[padEnd] = 0;
        System.arraycopy(input, offset, block, padEnd + 1, length);
        return engine.process(block, 0, block.length);
    }

    private byte[] decodeBlock(byte[] block) throws CodecException {
        int i = 1;
        while (i < block.length && block[i] != 0) {
            i++;
        }
        // Rejects a missing 2 marker, fewer than eight padding bytes, or no separator at all (i
        // reaching the block length).
        if (block[0] != 2 || i < 9 || i == block.length) {
            throw new CodecException("block incorrect");
        }
        // The data is everything after the separator.
        byte[] result = new byte[block.length - i - 1];
        System.arraycopy(block, i + 1, result, 0, result.length);
        return result;
    }
}
