import java.io.IOException;

public abstract class DerValue extends Asn1Object {


	/**
	 * Compares primitive forms, so any ASN1Encodable whose primitive matches counts as equal.
	 */
	public final boolean equals (Object obj) {


		if (this == obj) {return true;}

		if (!(obj instanceof ASN1Encodable)) {return false;}

		ASN1Encodable e = (ASN1Encodable)obj;

		return matches(e.toPrimitive());
	}

	abstract boolean matches (Asn1Object obj);

	public abstract int hashCode ();	

	abstract void encode (DEROutputStream out) throws IOException;
	
}
