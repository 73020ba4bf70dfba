import java.io.IOException;

/**
 * DER BIT STRING (tag 3): the count of unused bits in the last byte, then the data bytes.
 */
public class DataString extends DerValue {
  byte[] data;
  int padBits;

  /**
   * Null and existing instances are returned as is. Anything else throws IllegalArgumentException.
   */
  public static DataString getInstance(Object obj) {
    if ((obj != null) && !(obj instanceof DataString)) {
      throw new IllegalArgumentException(
          "illegal object in getInstance: " + obj.getClass().getName());
    }
    return (DataString) obj;
  }

  public DataString(byte[] data, int padBits) {
    this.data = data;
    this.padBits = padBits;
  }

  public byte[] getData() {
    return data;
  }

  void encode(DEROutputStream out) throws IOException {
    byte[] bytes = new byte[data.length + 1];
    bytes[0] = (byte) padBits;
    System.arraycopy(data, 0, bytes, 1, data.length);
    out.writeTagged(3, bytes);
  }

  public int hashCode() {
    int value = padBits;
    for (int i = 0; i != data.length; i++) {
      value ^= (data[i] & 0xff) << (i % 4);
    }
    return value;
  }

  boolean matches(Asn1Object o) {
    if (!(o instanceof DataString)) {
      return false;
    }
    DataString other = (DataString) o;
    if (padBits != other.padBits || data.length != other.data.length) {
      return false;
    }
    for (int i = 0; i != data.length; i++) {
      if (data[i] != other.data[i]) {
        return false;
      }
    }
    return true;
  }
}
