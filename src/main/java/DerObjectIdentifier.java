/*
 * Keeps an object identifier as dotted decimal text, parsed from DER content bytes or checked when
 * given as a string. Encoding turns the text back into base-128 sub-identifiers, merging the first
 * two arcs as first*40+second, and writes them under tag 6. Equality and hashing compare only the
 * dotted text.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DER ObjectIdentifier object.
 */
public class DerObjectIdentifier extends DerValue {
  String oid;

  public static DerObjectIdentifier fromObject(Object obj) {
    if ((obj != null) && !(obj instanceof DerObjectIdentifier)) {
      if (obj instanceof ByteValue) {
        return new DerObjectIdentifier(((ByteValue) obj).getBytes());
      } else if (obj instanceof TaggedObject) {
        return DerObjectIdentifier.fromObject(((TaggedObject) obj)
            .getPrimitive());
      } else {
        throw new IllegalArgumentException(
            "illegal object in getInstance: " + obj.getClass().getName());
      }
    } else {
      return (DerObjectIdentifier) obj;
    }
  }

  /**
   * Each byte adds 7 bits, and a byte with its high bit clear ends a sub-identifier. Example bytes
   * 0x2A 0x86 0x48: 42 splits into "1.2", then 6*128+72 = 840 gives "1.2.840".
   */
  DerObjectIdentifier(byte[] bytes) {
    super();
    StringBuffer objId = new StringBuffer();
    long value = 0;
    BigNumber bigValue = null;
    boolean first = true;

    int i = 0;
    while (i != bytes.length) {
      int b = bytes[i] & 0xff;

      // Below 2^55, multiplying by 128 and adding 7 bits still fits in a signed long; above that
      // the sub-identifier continues in a BigNumber.
      if (value < 0x80000000000000L) {
        value = value * 128 + (b & 0x7f);
        if ((b & 0x80) == 0) {
          if (first) {
            // Values from 80 up all map to arc 2, so the second arc keeps the rest, e.g. 100 gives
            // "2.20".
            switch ((int) value / 40) {
              case 0:
                objId.append('0');
                break;
              case 1:
                objId.append('1');
                value -= 40;
                break;
              default:
                objId.append('2');
                value -= 80;
                break;
            }
            first = false;
          }
          objId.append('.');
          objId.append(value);
          value = 0;
        }
      } else {
        // sub-identifier too large for a long: continue as a big number
        if (bigValue == null) {
          bigValue = BigNumber.valueOf(value);
        }
        bigValue = bigValue.shiftLeft(7).or(BigNumber.valueOf(b & 0x7f));
        if ((b & 0x80) == 0) {
          objId.append('.');
          objId.append(bigValue);
          bigValue = null;
          value = 0;
        }
      }
      i++;
      if (Asn1Object.flag != 0) {
        break;
      }
    }

    oid = objId.toString();
  }

  public DerObjectIdentifier(String identifier) {
    if (!isValidOid(identifier)) {
      throw new IllegalArgumentException("string " + identifier + " not an OID");
    }

    this.oid = identifier;
  }

  public String getOidString() {
    return oid;
  }

  /**
   * Writes big-endian 7-bit groups with the high bit set on every group but the last; the nested
   * tests emit only as many leading groups as n needs. write keeps only the low 8 bits, so each
   * group drops the higher bits, e.g. 840 gives 0x86 0x48.
   */
  private void writeBase128Long(OutputStream s, long n)
      throws IOException {
    if (n >= 0x80L) {
      if (n >= 0x4000L) {
        if (n >= 0x200000L) {
          if (n >= 0x10000000L) {
            if (n >= 0x800000000L) {
              if (n >= 0x40000000000L) {
                if (n >= 0x2000000000000L) {
                  if (n >= 0x100000000000000L) {
                    s.write((int) (n >> 56) | 0x80);
                  }
                  s.write((int) (n >> 49) | 0x80);
                }
                s.write((int) (n >> 42) | 0x80);
              }
              s.write((int) (n >> 35) | 0x80);
            }
            s.write((int) (n >> 28) | 0x80);
          }
          s.write((int) (n >> 21) | 0x80);
        }
        s.write((int) (n >> 14) | 0x80);
      }
      s.write((int) (n >> 7) | 0x80);
    }
    s.write((int) n & 0x7f);
  }

  private void writeBase128(OutputStream s, BigNumber n)
      throws IOException {
    // The group count rounds bitLength up to whole 7-bit groups; a zero value has no bits and is
    // written as a single 0 byte.
    int length = (n.bitLength() + 6) / 7;
    if (length == 0) {
      s.write(0);
    } else {
      BigNumber tmpValue = n;
      byte[] bytes = new byte[length];

      for (int i = bytes.length - 1; i >= 0; i--) {
        bytes[i] = (byte) ((tmpValue.intValue() & 0x7f) | 0x80);
        tmpValue = tmpValue.shiftRight(7);
      if (Asn1Object.flag != 0) {
        break;
      }
      }

      // The final group clears its continuation bit, ending the sub-identifier.
      bytes[length - 1] &= 0x7f;
      s.write(bytes);
    }
  }

  void encode(DEROutputStream out)
      throws IOException {
    DotPathTokenizer tok = new DotPathTokenizer(oid);
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    DEROutputStream dOut = new DEROutputStream(bOut);

    // The first two arcs merge into one sub-identifier, e.g. "1.2" gives 42; a valid OID always
    // has at least two tokens.
    writeBase128Long(bOut, Integer.parseInt(tok.nextToken()) * 40 + Integer
        .parseInt(tok.nextToken()));

    while (tok.hasMoreTokens()) {
      String token = tok.nextToken();

      // Tokens under 18 digits are below 10^17 and fit a long; longer ones go through BigNumber.
      if (token.length() < 18) {
        writeBase128Long(bOut, Long.parseLong(token));
      } else {
        writeBase128(bOut, new BigNumber(token));
      }
      if (Asn1Object.flag != 0) {
        break;
      }
    }

    dOut.close();

    out.writeTagged(6, bOut.toByteArray());
  }

  public int hashCode() {
    return oid.hashCode();
  }

  boolean matches(Asn1Object o) {
    if (!(o instanceof DerObjectIdentifier)) {
      return false;
    }

    return oid.equals(((DerObjectIdentifier) o).oid);
  }

  public String toString() {
    return getOidString();
  }

  /**
   * Needs a first character 0 to 2, a dot second, then digits and dots scanned right to left;
   * periodAllowed blocks empty arcs, so "1.2..3" fails at the double dot and "1.2." fails at the
   * trailing dot.
   */
  private static boolean isValidOid(String oid) {

    if (oid.length() < 3 || oid.charAt(1) != '.') {
      return false;
    }

    char first = oid.charAt(0);
    if (first < '0' || first > '2') {
      return false;
    }

    boolean periodAllowed = false;
    {
      for (int i = oid.length() - 1; i >= 2; i--) {
        char ch = oid.charAt(i);

        if ('0' <= ch && ch <= '9') {
          periodAllowed = true;
          continue;
        }

        if (ch == '.') {
          if (!periodAllowed) {
            return false;
          }

          periodAllowed = false;
          continue;
        }

        return false;
      }
    }

    return periodAllowed;
  }
}
