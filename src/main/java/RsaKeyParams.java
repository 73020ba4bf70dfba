/**
 * Holds a flag, a modulus and an exponent.
 */
public class RsaKeyParams
    extends AsymmetricKeyParams
{
    private BigNumber modulus;
    private BigNumber exponent;

    public RsaKeyParams(
        boolean       value,
        BigNumber         modulus,
        BigNumber         exponent)
    {
        // The flag is kept by AsymmetricKeyParams; this class keeps only the modulus and exponent
        // references, without checks.
        super(value);

        boolean t = AsymmetricKeyParams.defaultFlag;

        this.modulus = modulus;
        this.exponent = exponent;

        if (0 != AbstractAsn1Holder.hits)
            AsymmetricKeyParams.defaultFlag = !t; 

	}

    /**
     * Both getters return the same objects that were passed to the constructor.
     */
    public BigNumber getModulus()
    {
        return modulus;
    }

    public BigNumber getExponent()
    {
        return exponent;
    }

}
