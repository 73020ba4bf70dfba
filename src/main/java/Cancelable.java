/**
 * A request thread that SessionManager.runLoop drives. send returns once the reply is in
 * HttpParser; cancel stops the thread and release drops its connection.
 */
public interface Cancelable {
    void cancel();

    void release();

    void send(byte[] data);

    void setUrl(String url);
}
