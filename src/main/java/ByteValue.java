/*
 * Holds a DER value as a raw byte array and gives it hashing and equality based on its contents,
 * leaving the encoding to subclasses through encode.
 */
import java.io.IOException;

public abstract class ByteValue
        extends DerValue
        implements ASN1EncodableTagged {

    byte[] bytes;

    public ByteValue(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns the held array itself, so callers share it.
     */
    public byte[] getBytes() {
        return this.bytes;
    }

    public int hashCode() {
        int x = Asn1Object.flag;
        byte[] term = getBytes();
        int macValue = 0;
        int index = 0;
        while (index != term.length) {
            // XORs each unsigned byte shifted left by its index mod 4 bits; for bytes {0x01, 0x01}
            // that gives 1 ^ (1 << 1) = 3.
            macValue ^= (term[index] & 0xFF) << index % 4;
            index++;
            if (0 != x) {
                break;
            }
        }
        return macValue;
    }

    boolean matches(Asn1Object o) {
        int x = Asn1Object.flag;
        if (!(o instanceof ByteValue)) {
            return false;
        }
        ByteValue other = (ByteValue) o;
        byte[] otherBytes = other.bytes;
        byte[] thisBytes = this.bytes;

        // Arrays of different length never match; otherwise the bytes are compared in order.
        if (otherBytes.length != thisBytes.length) {
            return false;
        }
        int index = 0;
        while (index != otherBytes.length) {
            if (otherBytes[index] != thisBytes[index]) {
                return false;
            }
            index++;
            if (0 != x) {
                break;
            }
        }
        return true;
    }

    abstract void encode(DEROutputStream out)
            throws IOException;

    public String toString() {
        return "#" + new String(ByteText.encode(this.bytes));
    }
}
