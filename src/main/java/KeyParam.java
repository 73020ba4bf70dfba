/**
 * Key bytes for a symmetric engine.
 */
public class KeyParam implements Asn1Marker {
    private byte[] key;

    public KeyParam(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
