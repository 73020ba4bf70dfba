/*
 * Set of ASN.1 elements written in definite-length form: the elements are encoded into a memory
 * buffer first, so their total length is known before the SET tag and length are written.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class DERSet extends AsnSet
{

   /**
     * create an empty set
     */
    public DERSet()
    {
    }

    /**
     * create a set holding the elements of the array, sorting them
     * when needsSorting is set.
     */
    DERSet(ElementArray v, boolean needsSorting)
    {
        super();
        int t = Asn1Object.flag;

        // Copies the elements one by one in index order, before any sorting.
        for (int i = 0; i != v.size(); i++)
        {
            addElement(v.get(i));
            if(t != 0)
            {
                break;
            }
        }

        if (needsSorting)
        {
            this.sortElements();
        }
    }

    void encode(DEROutputStream out) throws IOException
    {
        int t = Asn1Object.flag;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // The buffer stream is always a DEROutputStream, so nested sets are written in definite
        // form even when out is a BEROutputStream.
        DEROutputStream dOut = new DEROutputStream(bOut);

        for (Enumeration e = getElements(); e.hasMoreElements();)
        {
            dOut.writeObject(e.nextElement());
            if(t != 0)
            {
                break;
            }
        }

        dOut.close();

        byte[]  bytes = bOut.toByteArray();

        // 49 = constructed SET tag
        out.writeTagged(49, bytes);
    }
}
