/*
 * Static wrappers over the app context's private SharedPreferences. Each call opens the named file
 * afresh through file() and reads or writes one key. Each writer builds a one-key editor and
 * passes it to save(), which decides how the change is persisted. The instance returned by get()
 * holds no state, because every member is static.
 */
package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000025840.ApplicationCustom;

/**
 * Shared preferences by file and key. The trailing flag of the setters commits at once (true) or
 * in the background (false); the getters accept it for symmetry and ignore it.
 */
public class Prefs {
    private static final Prefs instance = new Prefs();

    public static Prefs get() {
        return instance;
    }

    private static SharedPreferences file(String name) {
        return ApplicationCustom.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        // commit() writes synchronously and returns whether it succeeded, but that result is
        // discarded here. apply() updates the in-memory values at once and writes to disk
        // asynchronously.
        if (commit)
            editor.commit();
        else
            editor.apply();
    }

    public static String getString(String file, String key, String def, boolean flag) {
        // If the key was stored with another type, SharedPreferences throws ClassCastException
        // rather than returning def. The same holds for every getter.
        return file(file).getString(key, def);
    }

    public static boolean getBoolean(String file, String key, boolean def, boolean flag) {
        return file(file).getBoolean(key, def);
    }

    public static int getInt(String file, String key, int def, boolean flag) {
        return file(file).getInt(key, def);
    }

    public static long getLong(String file, String key, long def, boolean flag) {
        return file(file).getLong(key, def);
    }

    public static float getFloat(String file, String key, float def, boolean flag) {
        return file(file).getFloat(key, def);
    }

    public static void putString(String file, String key, String value, boolean commit) {
        save(file(file).edit().putString(key, value), commit);
    }

    public static void putBoolean(String file, String key, boolean value, boolean commit) {
        save(file(file).edit().putBoolean(key, value), commit);
    }

    public static void putInt(String file, String key, int value, boolean commit) {
        save(file(file).edit().putInt(key, value), commit);
    }

    public static void putLong(String file, String key, long value, boolean commit) {
        save(file(file).edit().putLong(key, value), commit);
    }

    public static void putFloat(String file, String key, float value, boolean commit) {
        save(file(file).edit().putFloat(key, value), commit);
    }

    /** Stores whether a dialog is to be shown again: the dialog's caller reads key in file. */
    public static void setDoNotShow(String key, String file, boolean show, boolean commit) {
        // A null key or file makes the call a no-op, so nothing is stored. The value saved under
        // key is the show argument as given.
        if (key != null && file != null)
            putBoolean(file, key, show, commit);
    }
}
