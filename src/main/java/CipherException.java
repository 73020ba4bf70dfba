/**
 * Checked failure of a cipher operation; doFinal declares it.
 */
public class CipherException extends Exception {
  public CipherException(String msg) {
    super(msg);
  }
}
