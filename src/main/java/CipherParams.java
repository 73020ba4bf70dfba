/**
 * Marker for the parameters a cipher or engine takes in init.
 */
public interface CipherParams {
}
