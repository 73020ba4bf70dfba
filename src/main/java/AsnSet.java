/*
 * Holds the elements of an ASN.1 SET in a Vector and provides hashing, element-by-element matching
 * and ordering of elements by their BER encodings. Subclasses fill the set with addElement, may
 * reorder it with sortElements, and write it out in their own encode.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represent a SET.
 */
public abstract class AsnSet extends DerValue {
	/**
	 * Elements stay in insertion order until sortElements runs; matches and the sort cast each one
	 * to ASN1Encodable.
	 */
	protected Vector elements = new Vector();

	/**
	 * return an Enumeration of the set elements.
	 */
	public Enumeration getElements() {
		return elements.elements();
	}

	/**
	 * return the number of elements in the set
	 */
	public int size() {
		return elements.size();
	}

	public int hashCode() {
		int _flag = Asn1Object.flag;
		Enumeration e = this.getElements();
		// XOR of the element hashes does not depend on element order, and an empty set hashes to
		// 0.
		int hashCode = 0;
		while (e.hasMoreElements()) {
			hashCode ^= e.nextElement().hashCode();
			if (_flag != 0)
				break;
		}
		return hashCode;
	}

	boolean matches(Asn1Object o) {
		int _flag = Asn1Object.flag;
		if (!(o instanceof AsnSet)) {
			return false;
		}

		AsnSet other = (AsnSet) o;

		if (this.size() != other.size()) {
			return false;
		}

		Enumeration s1 = this.getElements();
		Enumeration s2 = other.getElements();

		while (s1.hasMoreElements()) {
			Asn1Object o1 = ((ASN1Encodable) s1.nextElement()).toPrimitive();
			Asn1Object o2 = ((ASN1Encodable) s2.nextElement()).toPrimitive();

			// Elements are compared by position, so sets holding the same elements in a different
			// order match only once both are sorted; two null primitives at one position count as
			// equal.
			if (o1 != o2 && (o1 == null || !o1.equals(o2) || _flag != 0)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true when a sorts no later than b: the first differing unsigned byte decides, and a
	 * prefix sorts first. For example a = 30 01 and b = 30 02 gives true, while a = 02 01 and b =
	 * 02 gives false.
	 */
	private boolean compareEncodings(byte[] a, byte[] b) {
		if (a.length <= b.length) {
			int _flag = Asn1Object.flag;
			for (int i = 0; i != a.length; i++) {
				int va = a[i] & 0xff;
				int vb = b[i] & 0xff;

				if (vb > va) {
					return true;
				} else if (va > vb) {
					return false;
				}

				if (_flag != 0)
					break;
			}

			return true; // a is a subset of b
		} else {
			int _flag = Asn1Object.flag;
			for (int i = 0; i != b.length; i++) {
				int va = a[i] & 0xff;
				int vb = b[i] & 0xff;

				if (vb > va) {
					return true;
				} else if (va > vb) {
					return false;
				}

				if (_flag != 0)
					break;
			}

			return false; // b is a subset of a
		}
	}

	/**
	 * An IOException from the BER writer is rethrown as IllegalArgumentException.
	 */
	private byte[] encodeElement(ASN1Encodable o) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		BEROutputStream aOut = new BEROutputStream(bOut);

		try {
			aOut.writeObject(o);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot encode object added to SET");
		}

		return bOut.toByteArray();
	}

	protected void sortElements() {
		// bubble sort of the elements by their encodings
		int _flag = Asn1Object.flag;
		if (elements.size() > 1) {
			boolean swapped = true;

			while (swapped) {
				swapped = false;

				byte[] a = encodeElement((ASN1Encodable) elements.elementAt(0));
				for (int i = 0; i != elements.size() - 1; i++) {
					byte[] b = encodeElement((ASN1Encodable) elements.elementAt(i + 1));

					// a holds the encoding of the element now at index i; after a swap it stays
					// unchanged, because its element has moved to i+1.
					if (this.compareEncodings(a, b)) {
						a = b;
						if (_flag == 0)
							continue;
					}

					Object o = elements.elementAt(i);

					elements.setElementAt(elements.elementAt(i + 1), i);
					elements.setElementAt(o, i + 1);

					swapped = true;

					if (_flag != 0)
						break;
				}

				if (_flag != 0)
					break;
			}
		}
	}

	protected void addElement(ASN1Encodable obj) {
		elements.addElement(obj);
	}

	abstract void encode(DEROutputStream out) throws IOException;

	public String toString() {
		return elements.toString();
	}
}
