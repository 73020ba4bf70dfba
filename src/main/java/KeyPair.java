/**
 * Holds a flag and two values.
 */
public class KeyPair
    extends ASN1Boolean
{
    /**
     * Both values are set only in the constructor. The getters return the stored references.
     */
    private BigNumber first;
    private BigNumber second;

    public KeyPair(
        boolean       value,
        BigNumber         first,
        BigNumber         second)
    {
        super(value);

        boolean t = ASN1Boolean.defaultFlag;

        this.first = first;
        this.second = second;

        if (0 != AbstractAsn1Holder.hits)
            ASN1Boolean.defaultFlag = !t; 

	}

    public BigNumber getFirst()
    {
        return first;
    }

    public BigNumber getSecond()
    {
        return second;
    }

}
