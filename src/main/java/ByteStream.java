/**
 * No method declares checked exceptions, so implementations cannot throw IOException from them.
 */
public interface ByteStream {

  public abstract int readByte();

  public abstract void writeByte(byte bte);

  public abstract void writeBytes(byte[] bytes, int offset, int length);

  public abstract int readBytes(byte[] buff, int offset);

  public abstract void flush();
}
