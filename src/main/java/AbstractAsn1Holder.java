/**
 * Hash and equality go through the primitive form, so two holders of the same ASN.1 value compare
 * equal.
 */
public abstract class AbstractAsn1Holder implements ASN1Encodable {
  public static int hits = 0;

  public int hashCode() {
    return toPrimitive2().hashCode();
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof ASN1Encodable)) {
      return false;
    }

    ASN1Encodable other = (ASN1Encodable) o;
    return toPrimitive2().equals(other.toPrimitive());
  }

  public Asn1Object toPrimitive() {
    return toPrimitive2();
  }

  public abstract Asn1Object toPrimitive2();
}
