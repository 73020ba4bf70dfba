/*
 * Writes a SEQUENCE with BER indefinite length to a BEROutputStream and uses EncodedSequence's
 * encoding for any other stream.
 */
import java.io.IOException;
import java.util.Enumeration;

/**
 * Indefinite-length ASN.1 sequence encoding.
 */
public class IndefiniteSequence
        extends EncodedSequence {
    /**
     * Create an empty sequence
     */
    public IndefiniteSequence() {
        super();
    }

    /**
     * Create a sequence from the given elements
     */
    public IndefiniteSequence(ElementArray elementArray) {
        super(elementArray);
    }

    void encode(DEROutputStream out)
            throws IOException {
        int flag = Asn1Object.flag;

        if (out instanceof BEROutputStream) {
            // constructed SEQUENCE tag
            out.write(0x30);
            // 0x80 is the indefinite-length octet, so the contents run until the two zero octets
            // written after the items.
            out.write(0x80);

            Enumeration items = this.enumerateItems();

            while (items.hasMoreElements()) {
                Object obj = items.nextElement();

                out.writeObject(obj);
                if (flag != 0)
                    break;
            }

            // The 0x00 0x00 end-of-contents pair closes the indefinite-length contents.
            out.write(0x00);
            out.write(0x00);
            if (flag == 0)
                return;
        }

        super.encode(out);
    }
}
