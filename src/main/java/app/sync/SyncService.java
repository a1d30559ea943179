/*
 * Sends queued note saves to the server and pulls the user's notes back. requestSync starts a
 * thread that holds the sending lock and walks LocalDatabase.pending(), posting each update and
 * recording the server's status with markSent. Each update is answered with message 15 carrying a
 * ResultMessage, followed by message 3 with the note when the save succeeded. pullNotes fetches
 * the note list, keeps one shared NoteRecord per id in the notes map, and in one database
 * transaction replaces each note's sent rows in the requests table with the server's versions.
 * Afterwards it posts message 3 for every known note, then message 95; clear empties the map.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.LinkedHashMap;

import account.AccountType;
import app.animation.DelayedRunner;
import app.animation.Logger;
import app.core.Accounts;
import core.AppLog;
import core.ResultMessage;
import model.ChatFactory;
import model.Element;
import storage.LocalDatabase;
import storage.SaveRequests;

/**
 * The exchange of notes with the server: requestSync sends the queued saves (LocalDatabase.enqueue)
 * and answers each with message 15 (a ResultMessage); pullNotes brings the user's notes and their
 * versions into the note store and the local database.
 */
public class SyncService {
    /** The notes by id: the same records stay in use across syncs (open screens keep them). */
    private static final LinkedHashMap<Integer, Element.NoteRecord> notes = new LinkedHashMap<Integer, Element.NoteRecord>();
    /**
     * Lock held for a whole sendQueued pass, so passes started by separate requestSync calls never
     * overlap; a second pass starts only after the first has finished posting.
     */
    private static final Object sending = new Object();

    /** Sends the queued requests in a background thread. */
    public static void requestSync() {
        // Each call makes a new thread, so the network work and any wait on the lock happen there,
        // never on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sending) {
                    sendQueued();
                }
            }
        }, "notes-sync").start();
    }

    private static void sendQueued() {
        // Each pending update is handled on its own: a failure of one is caught and reported, and
        // the loop goes on to the next.
        for (SaveRequests.NoteUpdate update : LocalDatabase.pending()) {
            ResultMessage result;
            try {
                // Numeric fields go into the form body as they are; the two text fields are
                // URL-encoded in UTF-8 so that an '&' or '=' inside a note cannot split the body.
                String body = "id=" + update.elementId + "&date=" + update.date + "&type=" + update.type
                        + "&flag=" + update.flag + "&length=" + update.length
                        + "&text=" + URLEncoder.encode(update.text, "UTF-8")
                        + "&plain=" + URLEncoder.encode(update.plainText, "UTF-8");
                // The account token, URL-encoded, takes the place of the __TOKEN__ placeholder in
                // the configured URL.
                String url = AppLog.buildUrl("notes_save").replace("__TOKEN__", URLEncoder.encode(Accounts.getToken(), "UTF-8"));
                JSONObject answer = new JSONObject(post(url, body));
                // A missing status counts as 1; only status 0 later counts as success. The status
                // is stored with the row before the reply is built.
                int status = answer.optInt("status", 1);
                LocalDatabase.markSent(update.rowId, status);
                // The server's error text, empty when absent, travels with the status to whoever
                // handles message 15.
                result = new ResultMessage(status, answer.optString("error"), update.handler);
            } catch (Exception e) {
                Logger.error("NOTES", "note save failed", e);
                // Any failure (encoding, network, unparsable JSON) becomes status -1 with a fixed
                // no-connection text, so the caller still gets one message 15 per update; markSent
                // is skipped in that case.
                result = new ResultMessage(-1, "нет связи с сервером", update.handler);
            }
            // The reply goes to the handler that queued the update when it gave one, else through
            // DelayedRunner; either way what is 15, arg1 is -10 and obj is the ResultMessage.
            if (update.handler != null)
                update.handler.sendMessage(update.handler.obtainMessage(15, -10, 0, result));
            else
                DelayedRunner.sendMessage(15, -10, 0, result);
            // Looked up after the reply; only when the save succeeded and the note is known does
            // message 3 with arg1 -10 announce the changed note.
            Element note = ChatFactory.getElement(update.elementId, Element.NoteRecord.KIND);
            if (result.status == 0 && note != null)
                DelayedRunner.sendMessage(3, -10, 0, note);
        }
    }

    /** GET api/notes: the user's notes into the note store, their versions into the local database. */
    public static void pullNotes() {
        // Any failure, including one inside the transaction, is only logged, and no message is
        // posted then.
        try {
            String url = AppLog.buildUrl("notes").replace("__TOKEN__", URLEncoder.encode(Accounts.getToken(), "UTF-8"));
            JSONArray list = new JSONObject(get(url)).getJSONArray("notes");
            SQLiteDatabase db = LocalDatabase.getQueueDatabase();
            // One transaction covers the whole list: if any note fails to parse, endTransaction
            // without setTransactionSuccessful rolls back every delete and insert, while changes
            // already made to the in-memory records remain.
            db.beginTransaction();
            try {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject json = list.getJSONObject(i);
                    // An existing record for the id is updated in place so screens holding it see
                    // the new values; otherwise a new one is created from the id and name and
                    // stored under note.id.
                    Element.NoteRecord note = notes.get(json.getInt("id"));
                    if (note == null) {
                        note = new Element.NoteRecord(json.getInt("id"), json.optString("name"));
                        notes.put(note.id, note);
                    }
                    note.update(json);
                    ChatFactory.put(note);
                    String prop = SaveRequests.keys.keyFor(note.id);
                    // Rows already sent for this note are dropped before the server's versions go
                    // in, so repeated pulls do not pile up copies; rows whose sent is not 1 stay
                    // queued.
                    db.delete("requests", "prop = ? AND sent = 1", new String[]{prop});
                    JSONArray versions = json.optJSONArray("versions");
                    // A note without a versions array adds no rows; each version row is written
                    // with sent 1, so the next pull deletes it again.
                    for (int j = 0; versions != null && j < versions.length(); j++) {
                        JSONObject v = versions.getJSONObject(j);
                        ContentValues values = new ContentValues();
                        values.put("date", v.getInt("date"));
                        values.put("prop", prop);
                        values.put("element_id", note.id);
                        values.put("name", v.optString("name"));
                        values.put("text", v.optString("text"));
                        values.put("sent", 1);
                        db.insert("requests", null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Message 3 goes out for every record in the map, including notes from earlier pulls
            // that this answer did not list; message 95 follows once.
            for (Element.NoteRecord note : notes.values())
                DelayedRunner.sendMessage(3, -10, 0, note);
            DelayedRunner.sendMessage(95, 0, 0, null);
        } catch (Exception e) {
            Logger.error("NOTES", "notes sync failed", e);
        }
    }

    /** Forgets the note store (another account signs in, a test starts). */
    public static void clear() {
        // Drops only the in-memory records; rows in the local database are left as they are.
        notes.clear();
    }

    private static String get(String url) throws Exception {
        return AccountType.send(url, null);
    }

    private static String post(String url, String formBody) throws Exception {
        return AccountType.send(url, formBody);
    }
}
