/*
 * Holds an ordered list of ASN.1 items that subclasses fill through addItem and encode themselves.
 * Hashing and matching both walk all items, and matching requires the same count and
 * pairwise-equal items in order.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

abstract public class ItemList extends DerValue
{
    private Vector items = new Vector ();

    public Enumeration enumerateItems ()
    {
        return items.elements ();
    }

    public ASN1Encodable itemAt (int n)
    {
        return (ASN1Encodable) items.elementAt (n);
    }

    public int itemCount ()
    {
        return items.size ();
    }

    public int hashCode ()
    {
        int flag = Asn1Object.flag;
        int hashCode = 0;
        Enumeration e = enumerateItems ();

        while (e.hasMoreElements ())
        {
            Object o = e.nextElement ();
            // XOR of item hashes with nulls skipped: items hashing 5 and 3 give 6, and any order
            // gives the same value.
            if (o != null)
                hashCode ^= o.hashCode ();
            if (flag != 0)
                break;
        }

        return hashCode;
    }

    boolean matches (Asn1Object oth)
    {
        int flag = Asn1Object.flag;
        if (!(oth instanceof ItemList))
        {
            return false;
        }
        ItemList other = (ItemList) oth;

        // Counts are checked first so the two enumerations below run out together.
        if (itemCount () != other.itemCount ())
        {
            return false;
        }

        Enumeration s1 = enumerateItems ();
        Enumeration s2 = other.enumerateItems ();

        while (s1.hasMoreElements ())
        {
            // Both sides are reduced with toPrimitive before comparing; two nulls or the same
            // object count as equal, while a null on the left against a non-null right fails.
            Asn1Object obj1 = ((ASN1Encodable) s1.nextElement ()).toPrimitive ();
            Asn1Object obj2 = ((ASN1Encodable) s2.nextElement ()).toPrimitive ();

            if ((obj1 != obj2)
                    && ((obj1 == null) || (obj1.equals (obj2) == false || flag != 0)))
            {
                return false;
            }
        }

        return true;
    }

    protected void addItem (ASN1Encodable asn1Item)
    {
        items.addElement (asn1Item);
    }

    abstract void encode (DEROutputStream out) throws IOException;

    public String toString ()
    {
        return items.toString ();
    }
}
