package app.animation;

/** The service session's state: the token it was given when no account is signed in. */
public class ServiceSync {
    private static final String FILE = "service_sync";

    /** The service session's token, null when there is none. */
    public static String getSyncToken() {
        String token = Prefs.getString(FILE, "token", "", true);
        return token.length() == 0 ? null : token;
    }
}
