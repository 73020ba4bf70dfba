import java.util.Enumeration;

/**
 * Holds two BigNumbers. toAsn1Object writes them back as a two-element EncodedSequence in the
 * order first, second.
 */
public class IntegerPair extends AbstractAsn1Holder {

    private BigNumber first;
    private BigNumber second;

    /**
     * Constructor from an ItemList holding exactly two elements, each
     * converted to a BigNumber.
     */
    public IntegerPair(ItemList iList) {
        super();

        int flag = PairSequence.loopGuard;

        // Any element count other than 2 throws before any element is read. The elements are
        // converted in enumeration order.
        if (iList.itemCount() != 2) {
            throw new IllegalArgumentException
                    ("Bad sequence size: " + iList.itemCount());
        }

        Enumeration elementEnum = iList.enumerateItems();

        first = DerInteger.fromObject(elementEnum.nextElement()).asPositiveBigNumber();
        second = DerInteger.fromObject(elementEnum.nextElement()).asPositiveBigNumber();

        if (AbstractAsn1Holder.hits != 0)
            PairSequence.loopGuard = ++flag;
    }

    public BigNumber getFirst() {
        return first;
    }

    public BigNumber getSecond() {
        return second;
    }

    public Asn1Object toAsn1Object() {
        ElementArray b = new ElementArray();
        b.add(new DerInteger(this.getFirst()));
        b.add(new DerInteger(this.getSecond()));

        return new EncodedSequence(b);
    }
}
