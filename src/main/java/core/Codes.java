package core;

/** The app's numeric codes: message 66's arg1 (a store changed) and the local stores' codes. */
public class Codes {
    /** The user's services changed (added or removed). */
    public static final int SERVICE_EVENT = 6;

    /** The code of the store of subtype in category: 3, 37 gives 3037. */
    public static int codeFor(int category, int subtype) {
        return category * 1000 + subtype;
    }

    /** Message 66: the forums list must be rebuilt (a subscription or membership changed). */
    public static final int FORUMS_RELOAD = 336;

    /** A count that may be missing: value, else def. */
    public static int valueOr(Integer value, int def) {
        return value != null ? value : def;
    }

    /** The code of the store of subtype in category (codeFor). */
    public static int subType(int category, int subtype) {
        return codeFor(category, subtype);
    }
}
