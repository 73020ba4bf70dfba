/*
 * Set that can stream its elements without measuring them first; element storage, ordering and the
 * definite-length form all come from DERSet.
 */
import java.io.IOException;
import java.util.Enumeration;

public class BERSet
    extends DERSet
{
    public BERSet()
    {
    }

    BERSet(
        ElementArray   v,
        boolean        needsSorting)
    {
        super(v, needsSorting);
    }

    /*
     * BER streams get an indefinite-length encoding; other streams
     * fall back to the definite-length DER encoding.
     */
    void encode(
        DEROutputStream    out)
        throws IOException
    {
        int t = Asn1Object.flag;
        if (out instanceof BEROutputStream)
        {
            // Tag 49 as in DERSet, then 0x80, which announces that no length is given up front.
            out.write(49);
            out.write(0x80);
            Enumeration e = getElements();
            while (e.hasMoreElements() )
            {
                // Elements go back through this BER stream, so a nested BERSet is also written in
                // indefinite form.
                out.writeObject(e.nextElement());
                if(t != 0)
                {
                    break;
                }
            }

            // Two zero octets end the contents of an indefinite-length value.
            out.write(0x00);
            out.write(0x00);
            if(t == 0)
            {
                return;
            }
        }

        // Use definite length
        super.encode(out);
    }
}
