/**
 * Unchecked decoding error, catchable as a DataException.
 */
public class DecodeException extends DataException {
  public DecodeException() {
    super();
  }

  public DecodeException(String msg) {
    super(msg);
  }
}
