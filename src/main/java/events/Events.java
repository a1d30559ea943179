package events;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import storage.LocalDatabase;

/**
 * The app's local key/value stores (a contact's reminder, its attention mark, ...), each named by
 * a code (core.Codes.codeFor) and kept in the table "events" of the local database.
 */
public class Events {
    private static final LinkedHashMap<Integer, Event> stores = new LinkedHashMap<Integer, Event>();

    /** One store: property -> value. */
    public static class Event {
        private final int code;

        Event(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** The module (category) the store belongs to: its code's thousands (core.Codes.codeFor). */
        public int getModuleId() {
            return code / 1000;
        }

        public String getProperty(String prop, String def) {
            Cursor c = LocalDatabase.getDatabase().rawQuery("SELECT value FROM events WHERE store = ? AND prop = ?",
                    new String[]{String.valueOf(code), prop});
            try {
                return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : def;
            } finally {
                c.close();
            }
        }

        public void setProperty(String prop, String value) {
            ContentValues values = new ContentValues();
            values.put("store", code);
            values.put("prop", prop);
            values.put("value", value);
            LocalDatabase.getDatabase().insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            recordHistory(prop);
        }

        public void removeProperty(String prop) {
            LocalDatabase.getDatabase().delete("events", "store = ? AND prop = ?", new String[]{String.valueOf(code), prop});
            recordHistory(prop);
        }

        /** The store's properties, the last written last. */
        public List<String> getProperties() {
            ArrayList<String> props = new ArrayList<String>();
            Cursor c = LocalDatabase.getDatabase().rawQuery("SELECT prop FROM events WHERE store = ? ORDER BY rowid",
                    new String[]{String.valueOf(code)});
            try {
                while (c.moveToNext())
                    props.add(c.getString(0));
            } finally {
                c.close();
            }
            return props;
        }

        // ---- the history of the reminder (36) and flag (37) stores (OtherUserMessagesFragment) ----

        /** A copy of a store as the history kept it (load); null: the live store. */
        private java.util.HashMap<String, String> snapshot;

        /** An empty copy to load a store's text from the history into; version is not used. */
        public Event(int code, int version) {
            this(code);
        }

        /** The store's properties as text: "prop\tvalue" lines. */
        public String saveToText() {
            StringBuilder sb = new StringBuilder();
            for (String prop : getProperties())
                sb.append(prop).append('\t').append(getProperty(prop, "")).append('\n');
            return sb.toString();
        }

        /** Reads a store's text (saveToText) into this copy; source is not used. */
        public void load(String text, Object source) {
            snapshot = new java.util.HashMap<String, String>();
            for (String line : (text == null ? "" : text).split("\n")) {
                int tab = line.indexOf('\t');
                if (tab > 0)
                    snapshot.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }

        /** The property's value in the loaded copy, else in the live store; def when missing. */
        public String get(String prop, String def) {
            if (snapshot == null)
                return getProperty(prop, def);
            String value = snapshot.get(prop);
            return value == null ? def : value;
        }

        private void recordHistory(String prop) {
            int subtype = code % 1000;
            if (subtype == 36 || subtype == 37)
                LocalDatabase.addHistory(code, core.AppLog.toStoredTime(System.currentTimeMillis()), saveToText(), "<" + prop + ">");
        }

        /** Starts a batch of changes of this store. */
        public void beginEdit() {
            LocalDatabase.getDatabase().beginTransaction();
        }

        /** Ends the batch: the changes are kept and message 66 tells the screens the store's subtype. */
        public void endEdit() {
            SQLiteDatabase db = LocalDatabase.getDatabase();
            db.setTransactionSuccessful();
            db.endTransaction();
            app.animation.DelayedRunner.sendMessage(66, code % 1000, 0, this);
        }
    }

    /** The store named code. */
    public static synchronized Event find(int code) {
        Event event = stores.get(code);
        if (event == null) {
            event = new Event(code);
            stores.put(code, event);
        }
        return event;
    }
}
