package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    /**
     * The open database. Tables: events (the key/value stores of events.Events: store code,
     * property, value) and notifications (the user's important notifications from the sync).
     */
    public static synchronized SQLiteDatabase getDatabase() {
        Context context = ApplicationCustom.getAppContext();
        if (helper != null && helperContext != context)
            close();
        if (helper == null) {
            helperContext = context;
            helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS events (store INTEGER NOT NULL, prop TEXT NOT NULL, value TEXT, PRIMARY KEY (store, prop))");
                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INTEGER PRIMARY KEY, tab TEXT NOT NULL, kind INTEGER, element_id INTEGER, title TEXT, text TEXT, time INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /** Closes the database; the next getDatabase opens it again (a new account, a test). */
    public static synchronized void close() {
        if (helper != null)
            helper.close();
        helper = null;
    }

    /** "" for null or for the text nullText (how a missing stored value reads back). */
    public static String normalizeNull(String value, String nullText) {
        if (value == null || value.equals(nullText))
            return "";
        return value;
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** Deletes the local database with all its data. */
    public static void clearAllData() {
        Context context = ApplicationCustom.getAppContext();
        if (context != null)
            context.deleteDatabase(DB_NAME);
    }
}
