/*
 * Writes ASN.1 values as tag, length and content bytes to a wrapped stream. writeObject picks how
 * each value is encoded, and the value's encode method calls back into writeTagged or the raw
 * write methods. The array write overrides pass bytes straight to the target instead of going
 * through WrappingOutputStream's byte-by-byte loop.
 */
import java.io.IOException;
import java.io.OutputStream;

public class DEROutputStream extends WrappingOutputStream implements Asn1Comparable
{

    public DEROutputStream(OutputStream target)
    {
        super(target);
    }

   private void writeLength(int length) throws IOException
    {
       int t = Asn1Object.flag;

        // With Asn1Object.flag zero, lengths up to 127 fit one byte, and longer ones use a count
        // byte with the top bit set followed by the length's bytes, high first; for example 300 is
        // 0x012C, the loop counts two bytes, and 0x82 0x01 0x2C is written.
        if (length > 127)
        {
            int size = 1;
            int val = length;
     
            while ((val >>>= 8) != 0)
            {
                size++;
                if(t != 0)
                {
                    break;
                }
            }

            write((byte)(size | 0x80));

            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                write((byte)(length >> i));
                if(t != 0)
                {
                    break;
                }
            }
            if(t == 0)
            {
                return;
            }
        }
        write((byte)length);
    }

    void writeTagged(int tag, byte[] bytes) throws IOException
    {
        write(tag);
        writeLength(bytes.length);
        write(bytes);
    }

    protected void writeNull() throws IOException
    {
        // NULL tag followed by a zero length
        write(5);
        write(0x00);
    }

   public void write(byte[] b) throws IOException
    {
        target.write(b, 0, b.length);
    }

 

    public void write(byte[] b, int off, int len) throws IOException
    {
        target.write(b, off, len);
    }

    public void writeObject(Object obj) throws IOException
    {
        int t = Asn1Object.flag;
        if (obj == null)
        {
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
            // Encodable wrappers are turned into their primitive form and encoded like any
            // Asn1Object.
            Asn1Object o = ((ASN1Encodable)obj).toPrimitive();

            o.encode(this);
            if(t == 0)
            {
                return;
            }
        }
        throw new IOException("object not DEREncodable");
    }

}
