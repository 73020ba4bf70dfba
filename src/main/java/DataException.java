/**
 * Unchecked exception for data errors, with an optional message.
 */
public class DataException extends RuntimeException {
  public DataException() {
    super();
  }

  public DataException(String msg) {
    super(msg);
  }
}
