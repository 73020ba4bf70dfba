import java.util.Vector;

/**
 * Ordered elements collected for building a SEQUENCE or SET.
 */
public class ElementArray {
    private Vector v = new Vector();

    public void add(ASN1Encodable obj) {
        v.addElement(obj);
    }

    public ASN1Encodable get(int i) {
        return (ASN1Encodable) v.elementAt(i);
    }

    public int size() {
        return v.size();
    }
}
