/*
 * Shared NULL value: a BER stream gets the tag byte 5 alone, other streams NullValue's encoding.
 */
import java.io.IOException;

public class BERNull
        extends NullValue {

    public static final BERNull INSTANCE = new BERNull();

    void encode(DEROutputStream out)
            throws IOException {
        if (out instanceof BEROutputStream) {
            out.write(5);
        } else {
            super.encode(out);
        }
    }
}
