/*
 * Writes a slice of a byte array to an output stream, returning an int.
 */
import java.io.IOException;
import java.io.OutputStream;

public interface ByteSink {
   int writeBytes(byte[] data, int offset, int length, OutputStream out) throws IOException;
}
