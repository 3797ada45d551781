package app.common;

/** Boolean request values sent as numbers. */
public class PermitFlags {

    /** 1 for true, 0 for false. */
    public static int toFlag(boolean permitted) {
        // Callers send this integer in place of a boolean request value.
        return permitted ? 1 : 0;
    }
}
