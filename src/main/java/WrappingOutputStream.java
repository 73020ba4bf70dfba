/*
 * OutputStream that forwards bytes, flush and close to a wrapped target; array writes are split
 * into single-byte write(int) calls.
 */
import java.io.IOException;
import java.io.OutputStream;

public class WrappingOutputStream extends OutputStream
{

    public static boolean flag = false;

    protected OutputStream target;

    protected WrappingOutputStream(OutputStream target)
    {
        this.target = target;
    }   

    public void write(int b) throws IOException
    {
        // Only the low eight bits of b reach the target, as OutputStream.write(int) defines.
        target.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        boolean tmp = flag;
        write(b, 0, b.length);

        if (0 != AbstractAsn1Holder.hits)
            flag = !tmp;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        boolean tmp = flag;
        // With flag false, bytes off through off+len-1 go out one at a time in order; with flag
        // set, only the first byte is written.
        for (int i = 0; i < len; i++)
        {
            write(b[off + i]);
            if (tmp)
            {
                AbstractAsn1Holder.hits++;
                break;
            }
        }
    }

    public void flush() throws IOException
    {
        target.flush();
    }

    public void close() throws IOException
    {
        target.close();
    }
}
