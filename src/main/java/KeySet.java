/**
 * Holds a flag, two values and five further values.
 */
public class KeySet
    extends KeyPair
{
    private BigNumber keyA;
    private BigNumber keyB;
    private BigNumber keyC;
    private BigNumber keyD;
    private BigNumber keyE;

    public KeySet(
        boolean       value,
        BigNumber     first,
        BigNumber     second,
        BigNumber     keyA,
        BigNumber     keyB,
        BigNumber     keyC,
        BigNumber     keyD,
        BigNumber     keyE)
    {
        // The flag and the first two values are kept by KeyPair.
        super(value, first, second);

        this.keyA = keyA;
        this.keyB = keyB;
        this.keyC = keyC;
        this.keyD = keyD;
        this.keyE = keyE;
    }

    public BigNumber getKeyA()
    {
        return keyA;
    }

    public BigNumber getKeyB()
    {
        return keyB;
    }

    public BigNumber getKeyC()
    {
        return keyC;
    }

    public BigNumber getKeyD()
    {
        return keyD;
    }

    public BigNumber getKeyE()
    {
        return keyE;
    }

}
