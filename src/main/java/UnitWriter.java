import java.io.IOException;

public class UnitWriter
        extends NullValue {

    public static final UnitWriter INSTANCE = new UnitWriter();

    void encode(DerWriter out)
            throws IOException {
        if ((out instanceof BerWriter) || (out instanceof Asn1Writer)) {
            out.write(5);
        } else {
            super.encode(out);
        }
    }
}
