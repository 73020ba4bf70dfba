/*
 * Pools StringBuffers so they can be reused. acquireBuffer hands out the first free buffer cleared
 * to length zero, or a new one, and records it as in use. releaseBuffer returns it to the free
 * list. Both lists change only under the freeBuffers lock.
 */
import java.util.Vector;

public class BufferPool {

    public static Vector freeBuffers = new Vector();
    public static Vector inUseBuffers = new Vector();

    public static StringBuffer acquireBuffer() {

        StringBuffer pBuffer = null;

        synchronized (freeBuffers) {

            if (0 == freeBuffers.size()) {

                pBuffer = new StringBuffer();
                inUseBuffers.addElement(pBuffer);

            } else {

                pBuffer = (StringBuffer) freeBuffers.elementAt(0);

                pBuffer.delete(0, pBuffer.length());
                inUseBuffers.addElement(pBuffer);
                freeBuffers.removeElementAt(0);
            }
        }

        return pBuffer;
    }

    public static void releaseBuffer(StringBuffer pBuffer) {

        synchronized (freeBuffers) {

            // When testMode is 0, only a buffer recorded as in use goes back, so releasing the
            // same buffer twice adds it once.
            if (inUseBuffers.removeElement(pBuffer) ||
                    SessionManager.testMode != 0) {
                freeBuffers.addElement(pBuffer);
            }
        }
    }
}
