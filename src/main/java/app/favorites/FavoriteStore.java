package app.favorites;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.animation.DelayedRunner;
import app.core.Accounts;
import core.AppLog;
import model.Element;
import storage.LocalDatabase;
import storage.SaveRequests;

/**
 * The local store of the user's marks (notes on an element, in folders, with a flag colour, a
 * reminder and a favourite star) and of the favourites of message lists ("msgs_with_user",
 * "feed_msgs"). Kept in the tables marks and favorites (LocalDatabase.getMarksDatabase); changed
 * marks go to the server with the next sync (MarksSync). Every change sends message MSG_CHANGED.
 */
public class FavoriteStore {
    /** Sent (arg1 the changed mark's increment id, or 0) after every change of the store. */
    public static final int MSG_CHANGED = 88;

    /** A message (type, id) in a favourites list. */
    public static class FavoriteQuery {
        public final AppLog.ElementId item;
        public final String list;

        public FavoriteQuery(AppLog.ElementId item, String list) {
            this.item = item;
            this.list = list;
        }

        public FavoriteQuery(int type, int id, String list) {
            this(new AppLog.ElementId(type, id), list);
        }
    }

    /**
     * A mark (a row of the marks table, see LocalDatabase.getMarksDatabase), or what the store
     * knows of a message of a list (getMarkInfo: found, marked, active and the mark's fields).
     */
    public static class MarkInfo {
        /** The local id (the row's id), -1 before it is saved. */
        public int incrementId = -1;
        /** The key on the server: (ser_id, num_id); (0, 0) before it is saved. */
        public AppLog.ElementId markId = new AppLog.ElementId(0, 0);
        /** The element the mark is on: (kind, id). */
        public AppLog.ElementId elementId = new AppLog.ElementId(0, 0);
        /** The marked message (chatId, msgId); 0 when the mark is on the element itself. */
        public int chatId;
        public int msgId;
        public int folderId = -1;
        public boolean isFolder;
        /** The reminder: seconds since 1970, 0 none; notify 1: it went off and is not seen yet. */
        public int reminder;
        public int notify;
        public String periodicReminder = "";
        public int dateModify;
        public int count;
        public boolean favorite;
        public String text = "";
        public int flag;

        /** getMarkInfo: the message is in the list's favourites. */
        public boolean found;
        /** getMarkInfo: a mark is made on the message (markId set). */
        public boolean marked;
        /** getMarkInfo: that mark still exists (not deleted). */
        public boolean active;

        static MarkInfo fromRow(Cursor c) {
            MarkInfo r = new MarkInfo();
            r.incrementId = c.getInt(0);
            r.markId = new AppLog.ElementId(c.getInt(1), c.getInt(3));
            r.elementId = new AppLog.ElementId(c.getInt(2), c.getInt(18));
            r.reminder = c.getInt(4);
            r.notify = c.getInt(5);
            r.dateModify = c.getInt(6);
            r.folderId = c.getInt(7);
            r.count = c.getInt(8);
            r.isFolder = c.getInt(9) != 0;
            r.favorite = c.getInt(10) != 0;
            r.chatId = c.getInt(11);
            r.msgId = c.getInt(12);
            r.text = c.isNull(13) ? "" : c.getString(13);
            r.flag = c.getInt(14);
            r.periodicReminder = c.isNull(15) ? "" : c.getString(15);
            r.active = c.getInt(17) == 0;
            return r;
        }

        ContentValues toValues() {
            ContentValues v = new ContentValues();
            v.put("ser_id", markId.type);
            v.put("num_id", markId.id);
            v.put("type", elementId.type);
            v.put("element_id", elementId.id);
            v.put("chat_id", chatId);
            v.put("msg_id", msgId);
            v.put("folder_id", folderId);
            v.put("is_folder", isFolder ? 1 : 0);
            v.put("alarm", reminder);
            v.put("notify", notify);
            v.put("periodic", periodicReminder == null ? "" : periodicReminder);
            v.put("date_modify", dateModify);
            v.put("count", count);
            v.put("favorite", favorite ? 1 : 0);
            v.put("text", text == null ? "" : text);
            v.put("flag", flag);
            return v;
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static void changed(int incrementId) {
        DelayedRunner.sendMessage(MSG_CHANGED, incrementId, 0, null);
    }

    private static List<MarkInfo> read(SaveRequests.MarkKeys keys) {
        ArrayList<MarkInfo> list = new ArrayList<MarkInfo>();
        Cursor c = LocalDatabase.queryMarks(keys);
        try {
            while (c.moveToNext())
                list.add(MarkInfo.fromRow(c));
        } finally {
            c.close();
        }
        return list;
    }

    private static MarkInfo first(SaveRequests.MarkKeys keys) {
        List<MarkInfo> list = read(keys);
        return list.isEmpty() ? null : list.get(0);
    }

    // ---- marks ----

    /** The mark or folder with the local id; null when gone. */
    public static MarkInfo getMarkByIncrementId(int incrementId) {
        return first(SaveRequests.MarkKeys.whereIncrement(incrementId));
    }

    /** The mark with the server key; null when gone. */
    public static MarkInfo findMark(int serId, int numId) {
        return first(SaveRequests.MarkKeys.whereElement(serId, numId));
    }

    private static MarkInfo findMark(AppLog.ElementId markId) {
        return markId == null ? null : findMark(markId.type, markId.id);
    }

    /** An element's marks and folders in a folder (-1 the top), folders first, newest first. */
    public static List<MarkInfo> listMarks(int type, int elementId, int folderId) {
        return read(SaveRequests.MarkKeys.whereFolder(type, elementId, folderId));
    }

    /** Every mark and folder of the user, folders first, then the newest change first. */
    public static List<MarkInfo> getAllMarks() {
        return read(SaveRequests.MarkKeys.all());
    }

    /**
     * Inserts (incrementId <= 0) or updates a mark; a new one gets the key (user id, its increment
     * id). The date of change is now; the row goes to the server with the next sync
     * (AccountType.syncMarks). Returns the increment id.
     */
    public static int saveMark(MarkInfo mark) {
        SQLiteDatabase db = LocalDatabase.getMarksDatabase();
        mark.dateModify = now();
        ContentValues values = mark.toValues();
        values.put("sent", 0);
        if (mark.incrementId <= 0) {
            mark.incrementId = (int) db.insert("marks", null, values);
            if (mark.markId == null || (mark.markId.type <= 0 && mark.markId.id <= 0)) {
                mark.markId = new AppLog.ElementId(Math.max(Accounts.getCurrentAccountId(), 1), mark.incrementId);
                ContentValues key = new ContentValues();
                key.put("ser_id", mark.markId.type);
                key.put("num_id", mark.markId.id);
                db.update("marks", key, "id = ?", new String[]{String.valueOf(mark.incrementId)});
            }
        } else {
            db.update("marks", values, "id = ?", new String[]{String.valueOf(mark.incrementId)});
        }
        changed(mark.incrementId);
        return mark.incrementId;
    }

    /** Deletes a mark, or a folder with everything in it (kept as deleted rows for the sync). */
    public static void deleteMark(int incrementId) {
        SQLiteDatabase db = LocalDatabase.getMarksDatabase();
        for (MarkInfo child : read(SaveRequests.MarkKeys.whereFolder(-1, 0, incrementId)))
            deleteMark(child.incrementId);
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("sent", 0);
        values.put("date_modify", now());
        db.update("marks", values, "id = ?", new String[]{String.valueOf(incrementId)});
        changed(incrementId);
    }

    /** Moves (cut) or copies a mark into a folder (-1 the top); the moved or new mark's id, -1 none. */
    public static int moveMark(int incrementId, int folderId, boolean copy) {
        MarkInfo mark = getMarkByIncrementId(incrementId);
        if (mark == null)
            return -1;
        mark.folderId = folderId;
        if (copy) {
            mark.incrementId = -1;
            mark.markId = new AppLog.ElementId(0, 0);
        }
        return saveMark(mark);
    }

    /** A new folder of marks in parent's marks (at the top); returns the folder's increment id. */
    public static int createFolder(String name, Element parent) {
        MarkInfo folder = new MarkInfo();
        folder.isFolder = true;
        folder.text = name;
        folder.elementId = new AppLog.ElementId(parent == null ? 0 : parent.kind, parent == null ? 0 : parent.id);
        return saveMark(folder);
    }

    public static int getFlag(AppLog.ElementId markId) {
        MarkInfo mark = findMark(markId);
        return mark == null ? 0 : mark.flag;
    }

    public static boolean hasReminder(AppLog.ElementId markId) {
        MarkInfo mark = findMark(markId);
        return mark != null && mark.reminder > 0;
    }

    /** Of the mark (serId, numId): -1 no reminder, 0 a reminder still ahead, 1 one that went off. */
    public static int getReminderState(int serId, int numId) {
        return reminderState(findMark(serId, numId));
    }

    public static int reminderState(MarkInfo mark) {
        if (mark == null || mark.reminder <= 0)
            return -1;
        return (mark.notify != 0 || mark.reminder <= now()) ? 1 : 0;
    }

    public static int getMarkDate(AppLog.ElementId markId) {
        MarkInfo mark = findMark(markId);
        return mark == null ? 0 : mark.dateModify;
    }

    /** The star of the mark (serId, numId). */
    public static boolean isFavorite(int serId, int numId) {
        MarkInfo mark = findMark(serId, numId);
        return mark != null && mark.favorite;
    }

    public static void setFavorite(int serId, int numId, boolean favorite) {
        MarkInfo mark = findMark(serId, numId);
        if (mark == null || mark.favorite == favorite)
            return;
        mark.favorite = favorite;
        saveMark(mark);
    }

    // ---- favourites of message lists ----

    public static void addFavorite(int type, int id, String list) {
        ContentValues values = new ContentValues();
        values.put("list", list);
        values.put("type", type);
        values.put("id", id);
        LocalDatabase.getMarksDatabase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        changed(0);
    }

    public static void removeFavorite(int type, int id, String list) {
        LocalDatabase.getMarksDatabase().delete("favorites", "list = ? AND type = ? AND id = ?",
                new String[]{list, String.valueOf(type), String.valueOf(id)});
        changed(0);
    }

    /**
     * A message (chatId, msgId) of a list: whether it is in the list's favourites (found), and the
     * mark made on it (marked, active, the mark's fields). Never null.
     */
    public static MarkInfo getMarkInfo(FavoriteQuery query) {
        MarkInfo info = null;
        if (query != null && query.item != null) {
            Cursor c = LocalDatabase.getMarksDatabase().query("marks", null,
                    "deleted = 0 AND is_folder = 0 AND chat_id = ? AND msg_id = ?",
                    new String[]{String.valueOf(query.item.type), String.valueOf(query.item.id)}, null, null, "id DESC");
            try {
                if (c.moveToFirst()) {
                    info = MarkInfo.fromRow(c);
                    info.marked = info.markId.type > 0 || info.markId.id > 0;
                }
            } finally {
                c.close();
            }
        }
        if (info == null) {
            info = new MarkInfo();
            info.markId = null;
        }
        if (query != null && query.item != null) {
            Cursor c = LocalDatabase.getMarksDatabase().rawQuery(
                    "SELECT 1 FROM favorites WHERE list = ? AND type = ? AND id = ?",
                    new String[]{String.valueOf(query.list), String.valueOf(query.item.type), String.valueOf(query.item.id)});
            try {
                info.found = c.moveToFirst();
            } finally {
                c.close();
            }
        }
        return info;
    }

    /** Removes the mark (markSer, markNum) made on a message of chat; the favourite stays. */
    public static void removeMark(Element chat, int markSer, int markNum, int itemType, int itemId, String list) {
        MarkInfo mark = findMark(markSer, markNum);
        if (mark != null)
            deleteMark(mark.incrementId);
    }

    // ---- the sync with the server (AccountType.syncMarks) ----

    /**
     * The rows not yet on the server (deleted ones too), as the server takes them. They are marked
     * "on the way" (sent -1): a change made before the answer comes sets them back to 0, so
     * markSynced does not take that change for sent.
     */
    public static org.json.JSONArray unsentForSync() throws org.json.JSONException {
        org.json.JSONArray list = new org.json.JSONArray();
        SQLiteDatabase db = LocalDatabase.getMarksDatabase();
        db.beginTransaction();
        Cursor c = db.rawQuery("SELECT * FROM marks WHERE sent <= 0 ORDER BY is_folder DESC, id", null);
        try {
            while (c.moveToNext()) {
                MarkInfo m = MarkInfo.fromRow(c);
                MarkInfo folder = m.folderId < 0 ? null : getMarkRow(db, "id = ?", String.valueOf(m.folderId));
                list.put(new org.json.JSONObject().put("ser", m.markId.type).put("num", m.markId.id)
                        .put("type", m.elementId.type).put("element", m.elementId.id)
                        .put("is_folder", m.isFolder).put("text", m.text).put("flag", m.flag)
                        .put("alarm", m.reminder).put("periodic", m.periodicReminder).put("favorite", m.favorite)
                        .put("chat", m.chatId).put("msg", m.msgId).put("count", m.count).put("date", m.dateModify)
                        .put("deleted", !m.active)
                        .put("folder_ser", folder == null ? 0 : folder.markId.type)
                        .put("folder_num", folder == null ? 0 : folder.markId.id));
                ContentValues onTheWay = new ContentValues();
                onTheWay.put("sent", -1);
                db.update("marks", onTheWay, "id = ?", new String[]{String.valueOf(m.incrementId)});
            }
            db.setTransactionSuccessful();
        } finally {
            c.close();
            db.endTransaction();
        }
        return list;
    }

    private static MarkInfo getMarkRow(SQLiteDatabase db, String where, String... args) {
        Cursor c = db.query("marks", null, where, args, null, null, null);
        try {
            return c.moveToFirst() ? MarkInfo.fromRow(c) : null;
        } finally {
            c.close();
        }
    }

    /** The server's answer for a sent row not changed since: 0 kept (sent), else refused (marked refused). */
    public static void markSynced(int serId, int numId, int status) {
        ContentValues values = new ContentValues();
        values.put("sent", status == 0 ? 1 : 2);
        LocalDatabase.getMarksDatabase().update("marks", values, "ser_id = ? AND num_id = ? AND sent = -1",
                new String[]{String.valueOf(serId), String.valueOf(numId)});
    }

    /** Takes the server's marks: new ones are added, known ones updated; rows not sent (or refused) here win. */
    public static void applyFromServer(org.json.JSONArray marks) throws org.json.JSONException {
        SQLiteDatabase db = LocalDatabase.getMarksDatabase();
        boolean any = false;
        db.beginTransaction();
        try {
            // Folders first, so the marks' folder keys find their local folders.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < marks.length(); i++) {
                    org.json.JSONObject j = marks.getJSONObject(i);
                    if (j.optBoolean("is_folder") != (pass == 0))
                        continue;
                    String ser = String.valueOf(j.getInt("ser"));
                    String num = String.valueOf(j.getInt("num"));
                    MarkInfo local = getMarkRow(db, "ser_id = ? AND num_id = ?", ser, num);
                    if (local != null && getMarkRow(db, "ser_id = ? AND num_id = ? AND sent <> 1", ser, num) != null)
                        continue;
                    MarkInfo m = new MarkInfo();
                    m.markId = new AppLog.ElementId(j.getInt("ser"), j.getInt("num"));
                    m.elementId = new AppLog.ElementId(j.optInt("type"), j.optInt("element"));
                    m.isFolder = j.optBoolean("is_folder");
                    m.text = j.optString("text");
                    m.flag = j.optInt("flag");
                    m.reminder = j.optInt("alarm");
                    m.periodicReminder = j.optString("periodic");
                    m.favorite = j.optBoolean("favorite");
                    m.chatId = j.optInt("chat");
                    m.msgId = j.optInt("msg");
                    m.count = j.optInt("count");
                    MarkInfo folder = j.optInt("folder_num") > 0 ? getMarkRow(db, "ser_id = ? AND num_id = ?",
                            String.valueOf(j.optInt("folder_ser")), String.valueOf(j.optInt("folder_num"))) : null;
                    m.folderId = folder == null ? -1 : folder.incrementId;
                    ContentValues values = m.toValues();
                    values.put("date_modify", j.optInt("date"));
                    values.put("deleted", j.optBoolean("deleted") ? 1 : 0);
                    values.put("sent", 1);
                    if (local == null)
                        db.insert("marks", null, values);
                    else
                        db.update("marks", values, "id = ?", new String[]{String.valueOf(local.incrementId)});
                    // A marked message is in its list's favourites, where the message menus look for its mark.
                    if (m.msgId > 0 && !j.optBoolean("deleted"))
                        addFavorite(m.chatId, m.msgId, m.elementId.type == Element.USER ? "msgs_with_user" : "feed_msgs");
                    any = true;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (any)
            changed(0);
    }

    /** The reminder filter of the marks lists: 1 with a reminder, 2 fired, 3 without; 0 all. */
    public static boolean matchesReminderFilter(MarkInfo m, int filter) {
        int state = reminderState(m);
        switch (filter) {
            case 1:
                return state >= 0;
            case 2:
                return state == 1;
            case 3:
                return state < 0;
            default:
                return true;
        }
    }
}
