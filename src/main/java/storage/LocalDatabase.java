package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import ru.talvovan.app_288000025840.ApplicationCustom;

/** The app's local database, "talvovan.db". */
public class LocalDatabase {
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
     * property, value), notifications (the user's important notifications from the sync), requests
     * and marks / favorites (below). Only opening it holds the lock: a statement run under it would
     * wait for a connection that another thread's transaction holds while that thread waits here.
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
                    db.execSQL("CREATE TABLE IF NOT EXISTS requests (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, prop TEXT NOT NULL, element_id INTEGER, type INTEGER, flag INTEGER, name TEXT, length INTEGER, text TEXT, plain TEXT, sent INTEGER NOT NULL DEFAULT 0, status INTEGER)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS marks (id INTEGER PRIMARY KEY AUTOINCREMENT, ser_id INTEGER, type INTEGER, num_id INTEGER, alarm INTEGER DEFAULT 0, notify INTEGER DEFAULT 0, date_modify INTEGER, folder_id INTEGER DEFAULT -1, count INTEGER DEFAULT 0, is_folder INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0, chat_id INTEGER, msg_id INTEGER DEFAULT 0, text TEXT, flag INTEGER DEFAULT 0, periodic TEXT, sent INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, element_id INTEGER DEFAULT 0)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS favorites (list TEXT NOT NULL, type INTEGER NOT NULL, id INTEGER NOT NULL, PRIMARY KEY (list, type, id))");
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
    public static synchronized void clearAllData() {
        close();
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
    public static android.database.sqlite.SQLiteDatabase getQueueDatabase() {
        return getDatabase();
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
    // ---- marks: the user's marks and folders, and the favourites of message lists ----

    /**
     * The database with the tables marks: 0 id (the local "increment id"), 1 ser_id, 2 type (the
     * element's kind), 3 num_id ((ser_id, num_id): the mark's key on the server), 4 alarm (reminder
     * time, seconds since 1970, 0 none), 5 notify (1: the reminder went off and is not seen), 6
     * date_modify (seconds), 7 folder_id (-1 top), 8 count (messages), 9 is_folder, 10 favorite,
     * 11 chat_id and 12 msg_id (the marked message, 0 none), 13 text, 14 flag (0 none, 1..7), 15 periodic,
     * 16 sent (0 to send, -1 on the way, 1 on the server, 2 refused), 17 deleted, 18 element_id (the id of the element the mark is on); and favorites: list, type, id (a message in a list).
     */
    public static android.database.sqlite.SQLiteDatabase getMarksDatabase() {
        return getDatabase();
    }

    /** The marks rows of a selection (all columns), folders first, then the newest first. */
    public static android.database.Cursor queryMarks(SaveRequests.MarkKeys keys) {
        return getMarksDatabase().query("marks", null, keys.where, keys.args, null, null,
                "is_folder DESC, date_modify DESC, id DESC");
    }

    // ---- the contacts tab ----

    /** Runs a query on the notifications table (data.Tables); the caller closes the cursor. */
    public static android.database.Cursor queryNotifications(data.Tables.Query query) {
        return getDatabase().rawQuery(query.sql, query.args);
    }

    /** A message's link made openable: one without a scheme gets "http://". */
    public static String wrap(String url) {
        if (url == null)
            return null;
        String u = url.trim();
        return u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? u : "http://" + u;
    }

    // ---- the history of the event stores (OtherUserMessagesFragment) ----

    private static void createHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, time INTEGER, store TEXT, props TEXT)");
    }

    /** One change of the store type at time (stored time): the store as it became, and the changed "<prop>" list. */
    public static void addHistory(int type, long time, String store, String props) {
        SQLiteDatabase db = getDatabase();
        createHistoryTable(db);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("type", type);
        values.put("time", time);
        values.put("store", store);
        values.put("props", props);
        db.insert("history", null, values);
    }

    /** The history rows (id, type, time, store, props) of the selection, the newest first. */
    public static android.database.Cursor query(SaveRequests.HistoryRequests request) {
        SQLiteDatabase db = getDatabase();
        createHistoryTable(db);
        return db.rawQuery("SELECT id, type, time, store, props FROM history WHERE " + request.where
                + " ORDER BY time DESC, id DESC", request.args);
    }
}
