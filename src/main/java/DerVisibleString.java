/*
 * Holds an ASN.1 VisibleString as a Java string with one char per byte. The constructor widens
 * each byte to a char from 0 to 255, getBytes narrows each char back, and encode writes those
 * bytes under tag 26.
 */
import java.io.IOException;

public class DerVisibleString
        extends DerValue
        implements Asn1Text {

    String text;

    public DerVisibleString(byte[] bytes) {
        int x = Asn1Object.flag;
        char[] cs = new char[bytes.length];
        int i = 0;
        while (i != cs.length) {
            // Masking with 0xFF keeps bytes above 127 from becoming negative chars, so byte 0xE9
            // becomes U+00E9, not U+FFE9.
            cs[i] = ((char) (bytes[i] & 0xFF));
            i++;
            if (0 != x) {
                break;
            }
        }
        this.text = new String(cs);
    }

    public String getString() {
        return this.text;
    }

    public String toString() {
        return this.text;
    }

    public byte[] getBytes() {
        int x = Asn1Object.flag;
        char[] text = this.text.toCharArray();
        byte[] cleartext = new byte[text.length];
        int index = 0;
        while (index != text.length) {
            // The cast keeps the low 8 bits, so chars made by the constructor give back their
            // original bytes.
            cleartext[index] = ((byte) text[index]);
            index++;
            if (0 != x) {
                break;
            }
        }
        return cleartext;
    }

    void encode(DEROutputStream out)
            throws IOException {
        out.writeTagged(26, getBytes());
    }

    boolean matches(Asn1Object o) {
        if (!(o instanceof DerVisibleString)) {
            return false;
        }
        DerVisibleString other = (DerVisibleString) o;
        return getString().equals(other.getString());
    }

    public int hashCode() {
        return getString().hashCode();
    }
}
