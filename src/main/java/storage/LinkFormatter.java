package storage;

import android.content.Context;

import java.io.File;

import ru.talvovan.app_288000025840.ApplicationCustom;

/** The app's local database, "talvovan.db". */
public class LinkFormatter {
    public static final String DB_NAME = "talvovan.db";

    /** One line on the database for the start log. */
    public static String getSummary() {
        Context context = ApplicationCustom.getAppContext();
        File file = context == null ? null : context.getDatabasePath(DB_NAME);
        if (file == null || !file.exists())
            return "db: not created";
        return String.format("db: %s, %d bytes", file.getName(), file.length());
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** Deletes the local database with all its data. */
    public static void clearAllData() {
        Context context = ApplicationCustom.getAppContext();
        if (context != null)
            context.deleteDatabase(DB_NAME);
    }
}
