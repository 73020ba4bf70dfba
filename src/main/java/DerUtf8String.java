/*
 * Holds an ASN.1 UTF8String as decoded text. The constructor decodes the bytes through Utf8Util,
 * encode re-encodes them under tag 12, and matches and hashCode both work on the decoded string.
 */
import java.io.IOException;

public class DerUtf8String
        extends DerValue
        implements Asn1Text {

    String value;

    DerUtf8String(byte[] value) {
        this.value = Utf8Util.decodeUtf8(value);
    }

    public String getString() {
        return this.value;
    }

    public String toString() {
        return this.value;
    }

    public int hashCode() {
        return getString().hashCode();
    }

    /**
     * Only another DerUtf8String can match, even if another string type holds equal text.
     */
    boolean matches(Asn1Object other) {
        if (!(other instanceof DerUtf8String)) {
            return false;
        }
        DerUtf8String s = (DerUtf8String) other;

        return getString().equals(s.getString());
    }

    void encode(DEROutputStream out)
            throws IOException {
        out.writeTagged(12, Utf8Util.encodeUtf8(this.value));
    }
}
