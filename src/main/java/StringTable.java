/**
 * Stand-in for the program's hidden string table: lookup answers a placeholder of one fixed
 * shape, "#" + table digit + index in three digits, so lookup(0, 23) is "#0023".
 */
public class StringTable {

    public static void initTable() {
    }

    public static String lookup(int table, int index) {
        return "#" + table + (index + 1000 + "").substring(1);
    }
}
