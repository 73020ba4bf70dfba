/**
 * The padding's "pad block corrupted"; a CipherException, so catching that covers this.
 */
public class CodecException extends CipherException {
  public CodecException(String msg) {
    super(msg);
  }
}
