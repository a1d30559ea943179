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

    /** "" for null or for the text nullText (how a missing stored value reads back). */
    public static String normalizeNull(String value, String nullText) {
        if (value == null || value.equals(nullText))
            return "";
        return value;
    }
}
