/*
 * Stores a string made by widening each byte to a char, and narrows the chars back to bytes when
 * encoding under tag 18. Hashing and equality follow the string value.
 */
import java.io.IOException;

/**
 * DER numeric string type objects.
 */
public class DerNumericString extends DerValue implements Asn1Text {
  String value;

  /**
   * Each byte is masked to 0..255, so 0xB5 becomes char 181 rather than a negative value.
   */
  public DerNumericString(byte[] string) {
    super();
    char[] cs = new char[string.length];
    {
      for (int i = 0; i != cs.length; i++) {
        cs[i] = (char) (string[i] & 0xff);
      if (Asn1Object.flag != 0) {
        break;
      }
      }
    }
    value = new String(cs);
  }

  public String getValue() {
    return value;
  }

  public String toString() {
    return value;
  }

  public byte[] getBytes() {
    char[] cs = value.toCharArray();

    byte[] bs = new byte[cs.length];
    {
      for (int i = 0; i != bs.length; i++) {
        // The cast keeps only the low 8 bits, which reverses the constructor's byte-to-char
        // mapping.
        bs[i] = (byte) cs[i];
      if (Asn1Object.flag != 0) {
        break;
      }
      }
    }
    return bs;
  }

  void encode(DEROutputStream out) throws IOException {
    out.writeTagged(18, this.getBytes());
  }

  public int hashCode() {
    return this.getValue().hashCode();
  }

  boolean matches(Asn1Object o) {
    if (!(o instanceof DerNumericString)) {
      return false;
    }

    DerNumericString s = (DerNumericString) o;

    return this.getValue().equals(s.getValue());
  }
}
