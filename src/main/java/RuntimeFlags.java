/**
 * One shared static mode value for the whole program, starting at zero.
 */
public class RuntimeFlags {
    public static int mode = 0;
}
