import java.io.IOException;

/**
 * Represents an ASN.1 NULL value.
 */
public abstract class NullValue extends DerValue
{
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Constant because matches() treats every NULL as equal, which keeps hashCode consistent
        // with it.
        return 0;
    }
    
    /**
     * Matches any other NULL value.
     */
    boolean matches(Asn1Object other)
    {
        if (!(other instanceof NullValue)) return false;
        return true;
    }
    
    /**
     * Encodes this value to the stream.
     */
    void encode(DEROutputStream out) throws IOException
    {
        out.writeNull();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "NULL";
    }
}
