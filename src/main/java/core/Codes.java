package core;

/** Codes carried in the app's messages (arg1). */
public class Codes {
    /** Message 66: the forums list must be rebuilt (a subscription or membership changed). */
    public static final int FORUMS_RELOAD = 336;
}
