import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block engine (the JDK's AES/ECB/NoPadding): one 16-byte block at a time, key size from the
 * key (24 bytes for AES-192).
 */
public class SymmetricEngine {
    private Cipher cipher;

    public void init(boolean forEncryption, CipherParams params) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((KeyParam) params).getKey(), "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid parameter passed to AES init: " + e);
        }
    }

    public int getBlockSize() {
        return 16;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            return cipher.doFinal(in, inOff, 16, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new DataException(e.toString());
        }
    }
}
