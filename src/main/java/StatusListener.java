/**
 * Callback that receives a status message string.
 */
public interface StatusListener {
   void onStatus(String msg);
}
