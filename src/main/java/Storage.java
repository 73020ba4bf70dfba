import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Record store helpers. Open stores are kept by name so closeStore and deleteStore can find them.
 */
public class Storage {
    public static int bufferedBytes = 0;
    public static long freeDbMemory = 0;
    private static Hashtable open = new Hashtable();

    /**
     * Opens the store, creating it where it is missing. Answers null when it can't be opened.
     */
    public static RecordStore openStore(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            open.put(name, rs);
            freeDbMemory = rs.getSizeAvailable();
            return rs;
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeStore(String name) {
        try {
            ((RecordStore) open.remove(name)).closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void deleteStore(String name) {
        closeStore(name);
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Writes record index of the store, adding records up to it where the store is shorter.
     * Answers the record id, or 0 when the data could not be stored.
     */
    public static int setRecord(String store, int index, byte[] data) {
        try {
            RecordStore rs = openStore(store);
            while (rs.getNumRecords() < index) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(index, data, 0, data.length);
            closeStore(store);
            return index;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keeps a clip in record 1 of the store named prefix + name.
     */
    public static int saveClip(String prefix, byte[] data, String name) {
        return setRecord(prefix + name, 1, data);
    }
}
