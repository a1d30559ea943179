package app.animation;

import android.content.Intent;

/** Intent extras written by the app's screens. */
public class IntentExtras {
    public static void putString(Intent intent, String key, String value) {
        if (intent != null)
            intent.putExtra(key, value);
    }

    public static void putInt(Intent intent, String key, int value) {
        if (intent != null)
            intent.putExtra(key, value);
    }

    public static void putBoolean(Intent intent, String key, boolean value) {
        if (intent != null)
            intent.putExtra(key, value);
    }

    /** The colour of a quote's text and sender in chat rows. */
    public static int quoteTextColor = android.graphics.Color.parseColor("#4A4A4A");
}
