/*
 * Wraps a two-part ASN.1 sequence: a TaggedPair followed by a DataString whose bytes hold a public
 * key in ASN.1 form. The constructor rejects any other item count, and toAsn1Object writes the
 * parts back in the same order.
 */
import java.io.IOException;
import java.util.Enumeration;

public class PairSequence extends AbstractAsn1Holder {
	
	
	private TaggedPair firstPart;
	private DataString secondPart;
	public static int loopGuard;

	public PairSequence(ItemList seq) {
		if (seq.itemCount() != 2) {
			throw new IllegalArgumentException("Bad sequence size: " + seq.itemCount());
		}

		Enumeration e = seq.enumerateItems();
		firstPart = TaggedPair.getInstance(e.nextElement());
		secondPart = DataString.getInstance(e.nextElement());
	}

	public Asn1Object getPublicKey() throws IOException {
		// The key is parsed on every call.
		Asn1Reader input = new Asn1Reader(secondPart.getData());
		return input.readObject();
	}

	public Asn1Object toAsn1Object() {
		ElementArray v = new ElementArray();

		v.add(firstPart);
		v.add(secondPart);

		return new EncodedSequence(v);
	}
}
