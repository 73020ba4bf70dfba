/**
 * Contract for a message digest: feed bytes, finish into a buffer at an offset, then reset for
 * reuse.
 */
public interface Digest {

  public abstract int getDigestSize();

  public abstract void writeByte(byte bte);

  public abstract void writeBytes(byte[] bytes, int offset, int length);

  public abstract int doFinal(byte[] buff, int offset);

  public abstract void reset();
}
