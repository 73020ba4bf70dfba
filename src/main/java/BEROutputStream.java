/*
 * Encodes objects the same way as DEROutputStream, but each encode call receives this stream, so
 * types that test for BEROutputStream, such as BERSet, can switch to indefinite-length output.
 */
import java.io.IOException;
import java.io.OutputStream;

public class BEROutputStream extends DEROutputStream
{
    public BEROutputStream(OutputStream target)
    {
        super(target);
    }

    public void writeObject(Object obj) throws IOException
    {
        int t = Asn1Object.flag;
        if (obj == null)
        {
            // Null is written as the NULL encoding rather than rejected.
            writeNull();
            if(t == 0)
            {
                return;
            }
        }
        if (obj instanceof Asn1Object)
        {
            Asn1Object o = (Asn1Object)obj;

            o.encode(this);
            if(t == 0)
            {
                return;
            }
        }
        if (obj instanceof ASN1Encodable)
        {
            // Encodable wrappers are reduced to their primitive form before encoding.
            Asn1Object o = ((ASN1Encodable)obj).toPrimitive();

            o.encode(this);
            if(t == 0)
            {
                return;
            }
        }
        throw new IOException("object not ASN1Encodable");
    }
}
