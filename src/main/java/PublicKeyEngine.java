import java.math.BigInteger;

/**
 * Raw RSA over RsaKeyParams (modulus and exponent): one block is the input as an
 * unsigned number raised to the exponent mod the modulus. Encryption takes blocks one byte
 * shorter than the modulus and writes full-length blocks.
 */
public class PublicKeyEngine implements CipherCodec {
    private RsaKeyParams key;
    private boolean forEncryption;

    public void init(boolean forEncryption, CipherParams params) {
        this.key = (RsaKeyParams) params;
        this.forEncryption = forEncryption;
    }

    public int getInputBlockSize() {
        int size = (key.getModulus().bitLength() + 7) / 8;
        return forEncryption ? size - 1 : size;
    }

    public int getOutputBlockSize() {
        int size = (key.getModulus().bitLength() + 7) / 8;
        return forEncryption ? size : size - 1;
    }

    public byte[] process(byte[] input, int offset, int length) {
        byte[] block = new byte[length];
        System.arraycopy(input, offset, block, 0, length);
        BigInteger m = new BigInteger(1, block);
        if (m.compareTo(key.getModulus()) >= 0) {
            throw new DecodeException("input too large for RSA cipher.");
        }
        byte[] r = m.modPow(key.getExponent(), key.getModulus()).toByteArray();
        // The sign byte goes; a short result is left-padded with zeros to the block size.
        int skip = (r[0] == 0 && r.length > 1) ? 1 : 0;
        byte[] out = new byte[Math.max(getOutputBlockSize(), r.length - skip)];
        System.arraycopy(r, skip, out, out.length - (r.length - skip), r.length - skip);
        return out;
    }
}
