/**
 * Deterministic byte generator over Sha1Digest. The state is SHA-1 of the seed; each block is
 * SHA-1(state || counter as 8 bytes big-endian), and the counter goes up by one per block. Every
 * nextBytes call starts a fresh block, and the rest of a partly used block is dropped.
 */
public class ByteSource {
    private byte[] state = new byte[20];
    private long counter = 0;

    public ByteSource() {
        this(("" + System.currentTimeMillis()).getBytes());
    }

    public ByteSource(byte[] seed) {
        Sha1Digest digest = new Sha1Digest();
        digest.writeBytes(seed, 0, seed.length);
        digest.doFinal(state, 0);
    }

    public void nextBytes(byte[] out) {
        Sha1Digest digest = new Sha1Digest();
        byte[] block = new byte[20];
        int done = 0;
        while (done < out.length) {
            digest.writeBytes(state, 0, state.length);
            for (int shift = 56; shift >= 0; shift -= 8) {
                digest.writeByte((byte) (counter >> shift));
            }
            digest.doFinal(block, 0);
            counter++;
            int n = Math.min(block.length, out.length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
    }

    public int nextInt() {
        byte[] b = new byte[4];
        nextBytes(b);
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }
}
