package core;

/** The app's numeric codes: a local store is named by its category and subtype. */
public class Codes {
    /** The code of the store of subtype in category: 3, 37 gives 3037. */
    public static int codeFor(int category, int subtype) {
        return category * 1000 + subtype;
    }
}
