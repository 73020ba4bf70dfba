/**
 * Fills a byte array from the configured source, sized by rounding the bit count up to whole
 * bytes, e.g. 129 bits gives 17; init must run before toBytes.
 */
public class CipherKeyGenerator {
  protected ByteSource source;
  protected int length;

  public void init(KeyGenParams params) {
    source = params.getSource();
    length = (params.getCount() + 7) / 8;
  }

  public byte[] toBytes() {
    byte[] out = new byte[length];
    source.nextBytes(out);
    return out;
  }
}
