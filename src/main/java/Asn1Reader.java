import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one DER object at a time: a tag byte, a definite length, then the contents: SEQUENCE (read
 * as nested objects), INTEGER, BIT STRING, NULL and OBJECT IDENTIFIER, as a public key holds them.
 */
public class Asn1Reader {
    private InputStream in;

    public Asn1Reader(InputStream in) {
        this.in = in;
    }

    public Asn1Reader(byte[] data) {
        this(new ByteArrayInputStream(data));
    }

    private int next() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("unexpected end of DER data");
        }
        return b;
    }

    /**
     * Short form below 0x80; otherwise the low 7 bits give how many length bytes follow.
     */
    private int readLength() throws IOException {
        int length = next();
        if (length > 127) {
            int size = length & 0x7f;
            if (size == 0 || size > 4) {
                throw new IOException("unsupported length encoding");
            }
            length = 0;
            for (int i = 0; i < size; i++) {
                length = (length << 8) | next();
            }
            if (length < 0) {
                throw new IOException("negative length");
            }
        }
        return length;
    }

    /**
     * Returns null at the end of the input.
     */
    public Asn1Object readObject() throws IOException {
        int tag = in.read();
        if (tag < 0) {
            return null;
        }
        byte[] bytes = new byte[readLength()];
        for (int off = 0; off < bytes.length; ) {
            int n = in.read(bytes, off, bytes.length - off);
            if (n < 0) {
                throw new EOFException("DER contents cut short");
            }
            off += n;
        }

        if (tag == 48) {
            ElementArray v = new ElementArray();
            Asn1Reader contents = new Asn1Reader(bytes);
            for (Asn1Object o = contents.readObject(); o != null; o = contents.readObject()) {
                v.add(o);
            }
            return new EncodedSequence(v);
        }

        switch (tag) {
        case 2:
            return new DerInteger(bytes);
        case 3:
            byte[] data = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, data, 0, data.length);
            return new DataString(data, bytes[0]);
        case 5:
            return BERNull.INSTANCE;
        case 6:
            return new DerObjectIdentifier(bytes);
        default:
            throw new IOException("unknown DER tag " + tag);
        }
    }
}
