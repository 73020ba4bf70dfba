/*
 * Holds an ASN.1 PrintableString as a String built one char per octet, writes it back under tag
 * 19, and bases equality and hashing on that string.
 */
import java.io.IOException;

public class DerPrintableString extends DerValue implements Asn1Text {
	
	String value;
	
	public DerPrintableString (byte[] octets) {
		

		char[] c = new char[octets.length];
		
		for (int i = 0; i != c.length; i++) {
			
			// Masking with 0xff stops sign extension, so octet 0xC9 becomes char 201.
			c[i] = (char)(octets[i] & 0xff);
			
			if (0 != Asn1Object.flag) {break;}
		}
		
		value = new String(c);
	}
	
	public String getString() {
 			return value;
	}
	
	public byte[] getBytes() {
		
		char[] c = value.toCharArray();
		byte[] b = new byte[c.length];
		
		for (int i = 0; i != b.length; i++) {
			
			// The cast keeps only the low 8 bits of each char.
			b[i] = (byte)c[i];
			
			if (0 != Asn1Object.flag) {break;}
		}
		
		return b;
	}
	
	void encode (DEROutputStream out) throws IOException {		
 		out.writeTagged(19, getBytes());
	}

	public int hashCode () {
		return getString().hashCode();
	}

	boolean matches (Asn1Object other) {

		if (!(other instanceof DerPrintableString)) {return false;}

		DerPrintableString lsc = (DerPrintableString)other; 

		return getString().equals(lsc.getString());
	}
	
	public String toString () {
		return value;
	}

}
