/**
 * Base for values that can produce an ASN.1 object; hashing and equality delegate to that object,
 * so holders compare equal when their ASN.1 forms do.
 */
public abstract class AbstractAsn1Holder implements ASN1Encodable {
  public static int hits = 0;

  public int hashCode() {
    return toAsn1Object().hashCode();
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof ASN1Encodable)) {
      return false;
    }

    ASN1Encodable other = (ASN1Encodable) o;
    return toAsn1Object().equals(other.toPrimitive());
  }

  public Asn1Object toPrimitive() {
    return toAsn1Object();
  }

  public abstract Asn1Object toAsn1Object();
}
