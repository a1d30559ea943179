package core;

/** Codes carried in arg1 of the app's message 66 (a store changed). */
public class Codes {
    /** The user's services changed (added or removed). */
    public static final int SERVICE_EVENT = 6;
}
