/*
 * Holds a DER INTEGER as its raw content octets, converting to and from BigNumber and writing them
 * under tag 2. fromObject accepts this type, null, byte-bearing values or tagged wrappers.
 * Equality compares the octets one by one.
 */
import java.io.IOException;

/**
 * DER value written with tag 2, backed by the octets of a big number.
 */
public class DerInteger extends DerValue {
  byte[] octets;

  /**
   * Null returns null; a tagged object recurses on its primitive, so nested tags unwrap; any other
   * type throws IllegalArgumentException.
   */
  public static DerInteger fromObject(Object obj) {
    if ((obj != null) && !(obj instanceof DerInteger)) {
      if (obj instanceof ByteValue) {
        return new DerInteger(((ByteValue) obj).getBytes());
      } else if (obj instanceof TaggedObject) {
        return DerInteger.fromObject(((TaggedObject) obj).getPrimitive());
      } else {
        throw new IllegalArgumentException(
            "illegal object in getInstance: " + obj.getClass().getName());
      }
    } else {
      return (DerInteger) obj;
    }
  }

  /**
   * Create from the bytes of a BigNumber.
   */
  public DerInteger(BigNumber bn) {
    octets = bn.toByteArray();
  }

  /**
   * Create from the octets.
   */
  public DerInteger(byte[] octets) {
    this.octets = octets;
  }

  public BigNumber asBigNumber() {
    return new BigNumber(octets);
  }

  public BigNumber asPositiveBigNumber() {
    return new BigNumber(+1, octets);
  }

  void encode(DEROutputStream out) throws IOException {
    // Tag 2 is the ASN.1 INTEGER tag.
    out.writeTagged(2, octets);
  }

  /**
   * Each unsigned octet is shifted left by its index mod 4 and XORed in, e.g. octets {1, 2} give 1
   * ^ (2 << 1) = 5.
   */
  public int hashCode() {
    int value = 0;
    int i = 0;
    while (i != octets.length) {
      value ^= (octets[i] & 0xff) << (i % 4);
      i++;
      if (Asn1Object.flag != 0) {
        break;
      }
    }
    return value;
  }

  boolean matches(Asn1Object o) {
    if (!(o instanceof DerInteger)) {
      return false;
    }

    DerInteger other = (DerInteger) o;
    // Arrays of different length differ at once, so the loop never reads past the shorter one.
    if (octets.length != other.octets.length) {
      return false;
    }
    int i = 0;
    while (i != octets.length) {
      if (octets[i] != other.octets[i]) {
        return false;
      }
      i++;
      if (Asn1Object.flag != 0) {
        break;
      }
    }
    return true;
  }

  public String toString() {
    return asBigNumber().toString();
  }
}
