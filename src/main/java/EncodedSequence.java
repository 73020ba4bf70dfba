/*
 * Holds a list of items and encodes them as a DER sequence. Each item is written into an in-memory
 * buffer, and the collected bytes are then emitted under tag 48.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class EncodedSequence
    extends ItemList
{
    public EncodedSequence()
    {
    }

    public EncodedSequence(
        ElementArray   v)
    {
        super();

        int v1 = Asn1Object.flag;
        int i = 0;
        while (i != v.size())
        {
            addItem(v.get(i));
            i++;
            if(v1 != 0)
                break;
        }
    }

    void encode(DEROutputStream derOut)
        throws IOException
    {
        int v = Asn1Object.flag;

        // Items go to a separate buffer first so the content bytes are complete before writeTagged
        // wraps them.
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        DEROutputStream              dOut = new DEROutputStream(bOut);
        Enumeration             e = enumerateItems();

        while (e.hasMoreElements())
        {
            dOut.writeObject(e.nextElement());
            if(v != 0)
                break;
        }

        dOut.close();

        // 48: constructed SEQUENCE tag
        derOut.writeTagged(48, bOut.toByteArray());
    }
}
