/**
 * Debug output, memory figures and counts of the connection threads' runs.
 */
public class Log {
    /**
     * Slots are indexed by thread id, so enter and leave accept only ids 0 to 7; running counts
     * threads currently inside, runs counts entries since the last init.
     */
    private static int[] running = new int[8];
    private static int[] runs = new int[8];

    /**
     * Only the run totals are cleared; running is kept, so threads still inside stay counted.
     */
    public static void init() {
        runs = new int[8];
    }

    public static void debug(String msg) {
        System.out.println(msg);
    }

    /**
     * Each enter needs a matching leave with the same id, or running stays raised.
     */
    public static void enter(int id) {
        running[id]++;
        runs[id]++;
    }

    public static void leave(int id) {
        running[id]--;
    }

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long totalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static String summary() {
        StringBuffer sb = new StringBuffer();
        sb.append("Free: ").append(freeMemory()).append(" Total: ").append(totalMemory());
        // Ids with no run since init are skipped; runs[2] = 3 and running[2] = 1 give the line
        // "Thread 2: 3 runs, 1 running".
        for (int i = 0; i < runs.length; i++) {
            if (runs[i] > 0) {
                sb.append("\nThread ").append(i).append(": ").append(runs[i]).append(" runs, ").append(running[i]).append(" running");
            }
        }
        sb.append("\nErrors: ").append(ErrorStats.total).append(" Timeouts: ").append(ErrorStats.timeouts);
        sb.append("\nStalls: ").append(ErrorStats.stalls).append(" Read: ").append(ErrorStats.readErrors)
                .append(" Write: ").append(ErrorStats.writeErrors).append(" Session: ").append(ErrorStats.sessionErrors);
        sb.append("\nFailed send: ").append(ErrorStats.sendFailures).append(" read: ").append(ErrorStats.readFailures)
                .append(" read byte: ").append(ErrorStats.readByteFailures).append(" transfer: ").append(ErrorStats.transferFailures);
        // The last error line is added only when one was recorded.
        if (null != ErrorStats.lastError) {
            sb.append("\nLast: ").append(ErrorStats.lastError);
        }
        return sb.toString();
    }
}
