import java.io.IOException;

public class Binary
        extends DerValue
        implements Asn1Text {

    String value;

    Binary(byte[] value) {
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

    boolean matches(Asn1Object other) {
        if (!(other instanceof Binary)) {
            return false;
        }
        Binary binary = (Binary) other;

        return getString().equals(binary.getString());
    }

    void encode(DEROutputStream out)
            throws IOException {
        out.writeTagged(12, Utf8Util.encodeUtf8(this.value));
    }
}
