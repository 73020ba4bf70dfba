import java.io.IOException;

public class UnitWriter
        extends NullValue {

    public static final UnitWriter INSTANCE = new UnitWriter();

    void encode(DEROutputStream out)
            throws IOException {
        if (out instanceof BEROutputStream) {
            out.write(5);
        } else {
            super.encode(out);
        }
    }
}
