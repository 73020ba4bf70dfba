/**
 * Key bytes for a symmetric engine.
 */
public class KeyParam implements CipherParams {
    private byte[] key;

    public KeyParam(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
