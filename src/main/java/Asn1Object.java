/*
 * Root ASN.1 value that is its own ASN.1 form, making subclasses supply hashing, equality and DER
 * encoding.
 */
import java.io.IOException;

public abstract class Asn1Object extends AbstractAsn1Holder
    implements Asn1Comparable {
  public static int flag = 0;

  public Asn1Object toAsn1Object() {
    return this;
  }

  public abstract int hashCode();

  public abstract boolean equals(Object o);

  abstract void encode(DEROutputStream out) throws IOException;
}
