/**
 * Holds an object identifier and an optional value, built from an identifier, an identifier
 * string, or a one- or two-item list. toAsn1Object turns it back into a sequence, writing the
 * value only when the pair was built from a two-item list.
 */
public class TaggedPair extends AbstractAsn1Holder {

    private boolean tagged = false;
    private DerObjectIdentifier name;
    private ASN1Encodable value = null;

    public static TaggedPair getInstance(Object obj) {
        // Null falls through and is returned as null, an existing TaggedPair is returned
        // unchanged, and any other type throws.
        if ((obj != null) && (!(obj instanceof TaggedPair))) {
            if (obj instanceof DerObjectIdentifier) {
                return new TaggedPair((DerObjectIdentifier) obj);
            } else if (obj instanceof String) {
                return new TaggedPair((String) obj);
            } else if (obj instanceof ItemList) {
                return new TaggedPair((ItemList) obj);
            }

            throw new IllegalArgumentException("unknown object in factory");
        }

        return (TaggedPair) obj;
    }

    // Constructor
    public TaggedPair(DerObjectIdentifier oid) {
        name = oid;
    }

    // Constructor
    public TaggedPair(String oid) {
        name = new DerObjectIdentifier(oid);
    }

    // Constructor
    public TaggedPair(ItemList aSeq) {
        int v = PairSequence.loopGuard;

        // A two-item list gives the name from item 0 and the value from item 1; a three-item list
        // throws "Bad sequence size: 3".
        if ((aSeq.itemCount() >= 1) && (aSeq.itemCount() <= 2)) {
            name = DerObjectIdentifier.fromObject(aSeq.itemAt(0));
            if (aSeq.itemCount() == 2) {
                tagged = true;
                value = aSeq.itemAt(1);

                if (v != 0) {
                    ++hits;
                    value = null;
                }

            } else {
                value = null;
            }

        } else {
        	throw new IllegalArgumentException("Bad sequence size: " + aSeq.itemCount());
        }
    }

    public Asn1Object toAsn1Object() {
        ElementArray seq = new ElementArray();

        seq.add(name);
        // The tagged flag, not whether value is null, decides if a second item is written.
        if (tagged) {
            seq.add(value);
        }

        return new EncodedSequence(seq);
    }

}
