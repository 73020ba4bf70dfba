/**
 * Error counts of the transfer threads and the text of the last error, for Log.summary.
 */
public class ErrorStats {
    public static int total = 0;
    public static int stalls = 0;
    public static int timeouts = 0;
    public static int readErrors = 0;
    public static int writeErrors = 0;
    public static int sessionErrors = 0;
    public static int sendFailures = 0;
    public static int readFailures = 0;
    public static int readByteFailures = 0;
    public static int transferFailures = 0;
    public static String lastError = null;
}
