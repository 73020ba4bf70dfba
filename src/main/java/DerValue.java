import java.io.IOException;

public abstract class DerValue extends Asn1Object {


	/**
	 * Compares primitive forms, so any Asn1Convertible whose primitive matches counts as equal.
	 */
	public final boolean equals (Object obj) {


		if (this == obj) {return true;}

		if (!(obj instanceof Asn1Convertible)) {return false;}

		Asn1Convertible e = (Asn1Convertible)obj;

		return matches(e.toPrimitive());
	}

	abstract boolean matches (Asn1Object obj);

	public abstract int hashCode ();	

	abstract void encode (DerEncoder out) throws IOException;
	
}
