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

    // ---- notes: the queue of saves to send and the notes' past versions (table "requests") ----

    /**
     * The database with the table requests: 0 id, 1 date (seconds since 2010), 2 prop (the note's
     * key, SaveRequests.keys), 3 element_id, 4 type, 5 flag, 6 name, 7 length, 8 text, 9 plain,
     * 10 sent (0 queued, 1 on the server), 11 status (the server's answer).
     */
    public static synchronized android.database.sqlite.SQLiteDatabase getQueueDatabase() {
        android.database.sqlite.SQLiteDatabase db = getDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS requests (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, prop TEXT NOT NULL, element_id INTEGER, type INTEGER, flag INTEGER, name TEXT, length INTEGER, text TEXT, plain TEXT, sent INTEGER NOT NULL DEFAULT 0, status INTEGER)");
        return db;
    }

    /** Queues a save for the next SyncService.requestSync; it is also the note's newest version. */
    public static void enqueue(SaveRequests.NoteUpdate update) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("date", update.date);
        values.put("prop", SaveRequests.keys.keyFor(update.elementId));
        values.put("element_id", update.elementId);
        values.put("type", update.type);
        values.put("flag", update.flag);
        values.put("name", update.name);
        values.put("length", update.length);
        values.put("text", update.text);
        values.put("plain", update.plainText);
        values.put("sent", 0);
        update.rowId = getQueueDatabase().insert("requests", null, values);
        SaveRequests.NoteUpdate.handlers.put(update.rowId, update.handler);
    }

    /** The rows of prop (a note's versions, queued ones included), the newest first. */
    public static android.database.Cursor query(String prop) {
        return getQueueDatabase().rawQuery("SELECT * FROM requests WHERE prop = ? ORDER BY date DESC, id DESC",
                new String[]{prop});
    }

    /** The queued saves, the oldest first. */
    public static java.util.List<SaveRequests.NoteUpdate> pending() {
        java.util.ArrayList<SaveRequests.NoteUpdate> list = new java.util.ArrayList<SaveRequests.NoteUpdate>();
        android.database.Cursor c = getQueueDatabase().rawQuery("SELECT * FROM requests WHERE sent = 0 ORDER BY id", null);
        try {
            while (c.moveToNext())
                list.add(SaveRequests.NoteUpdate.fromRow(c));
        } finally {
            c.close();
        }
        return list;
    }

    /** The server answered the save with status (0: kept; then it is sent, else it stays a refused row). */
    public static void markSent(long rowId, int status) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("sent", status == 0 ? 1 : 2);
        values.put("status", status);
        getQueueDatabase().update("requests", values, "id = ?", new String[]{String.valueOf(rowId)});
    }
}
