/**
 * Holds a flag, two values and five further values.
 */
public class KeySet
    extends RsaKeyParams
{
    private BigNumber keyA;
    private BigNumber keyB;
    private BigNumber keyC;
    private BigNumber keyD;
    private BigNumber keyE;

    public KeySet(
        boolean       value,
        BigNumber     modulus,
        BigNumber     exponent,
        BigNumber     keyA,
        BigNumber     keyB,
        BigNumber     keyC,
        BigNumber     keyD,
        BigNumber     keyE)
    {
        // The flag, the modulus and the exponent are kept by RsaKeyParams.
        super(value, modulus, exponent);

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
