/*
 * A stand-in for the app's server, not the real server: the users' notes and their versions
 * (part of AppServer, which routes api/notes and api/notes/save here).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Each user's notes (name, text, format, desktop) with their past versions. */
public final class NotesApi {
    static final Map<String, String> ROUTES = Map.of("api/notes", "GET", "api/notes/save", "POST");

    /** A past version: date in seconds since 2010-01-01 UTC. */
    private record Version(int date, String name, String text) {
    }

    private static final class Note {
        final int id;
        final int userId;
        final String desktop;
        final String name;
        final int format;
        String text;
        boolean deleted;
        final List<Version> versions = new ArrayList<>();

        Note(int id, int userId, String desktop, String name, String text, int format) {
            this.id = id;
            this.userId = userId;
            this.desktop = desktop;
            this.name = name;
            this.text = text;
            this.format = format;
        }
    }

    /** The notes the start command gives each user (desktop, name, text, format). */
    static final String[][] STANDARD = {
            {"Работа", "План", "Позвонить поставщику\nОтправить отчёт", "1"},
            {"Работа", "Сайт", "http://127.0.0.1/", "2"},
            {"Работа", "Схема", "", "3"},
            {"Дом", "Покупки", "Хлеб, молоко", "1"}};

    private final AppServer server;
    private final Map<Integer, Note> notes = new LinkedHashMap<>();
    private boolean standard;
    private final java.util.Set<Integer> given = new java.util.HashSet<>();

    /** From now on each user gets the STANDARD notes when first listing them (the start command). */
    public void addStandardNotes() {
        synchronized (server) {
            standard = true;
        }
    }

    NotesApi(AppServer server) {
        this.server = server;
    }

    /** Keeps a note (format 1 text, 2 link, others e.g. 3 drawing) for a registered user; its id, or -1. */
    public int addNote(int userId, String desktop, String name, String text, int format) {
        synchronized (server) {
            if (!server.hasUser(userId) || name == null || text == null)
                return -1;
            int id = notes.size() + 1;
            notes.put(id, new Note(id, userId, desktop == null ? "" : desktop, name, text, format));
            return id;
        }
    }

    /** Deletes a note (it stays listed as deleted, so the app closes its screen). */
    public void deleteNote(int noteId) {
        synchronized (server) {
            Note note = notes.get(noteId);
            if (note != null)
                note.deleted = true;
        }
    }

    /** The note's current text and its versions' texts, the newest version first; null for no note. */
    public List<String> texts(int noteId) {
        synchronized (server) {
            Note note = notes.get(noteId);
            if (note == null)
                return null;
            List<String> list = new ArrayList<>();
            list.add(note.text);
            for (int i = note.versions.size() - 1; i >= 0; i--)
                list.add(note.versions.get(i).text());
            return list;
        }
    }

    AppServer.Answer route(String path, Map<String, String> query, Map<String, String> form) throws JSONException {
        Integer userId = server.userIdOf(query.get("token"));
        if (userId == null)
            return AppServer.Answer.json(401, new JSONObject().put("error", "unauthorized"));
        return path.equals("api/notes") ? list(userId) : save(userId, form);
    }

    /** GET api/notes?token= : the user's notes with their versions (newest first). */
    private AppServer.Answer list(int userId) throws JSONException {
        if (standard && given.add(userId))
            for (String[] n : STANDARD)
                addNote(userId, n[0], n[1], n[2], Integer.parseInt(n[3]));
        JSONArray list = new JSONArray();
        for (Note note : notes.values()) {
            if (note.userId != userId)
                continue;
            JSONArray versions = new JSONArray();
            for (int i = note.versions.size() - 1; i >= 0; i--) {
                Version v = note.versions.get(i);
                versions.put(new JSONObject().put("date", v.date()).put("name", v.name()).put("text", v.text()));
            }
            list.put(new JSONObject().put("id", note.id).put("name", note.name).put("text", escape(note.text))
                    .put("format", note.format).put("subformat", 0).put("desktop", note.desktop)
                    .put("element_type", 13).put("deleted", note.deleted ? "true" : "false")
                    .put("versions", versions));
        }
        return AppServer.Answer.json(200, new JSONObject().put("notes", list));
    }

    /**
     * POST api/notes/save?token= id, date, type, flag, length, text, plain: the old text becomes a
     * version, plain the note's text. Refused: another user's or an unknown note, a deleted one,
     * a length that is not plain's.
     */
    private AppServer.Answer save(int userId, Map<String, String> form) throws JSONException {
        Note note = notes.get(AppServer.intOf(form.get("id")));
        String plain = form.get("plain");
        String error = null;
        if (note == null || note.userId != userId)
            error = "заметка не найдена";
        else if (note.deleted)
            error = "заметка удалена";
        else if (plain == null || AppServer.intOf(form.get("length")) != plain.length())
            error = "неверная длина текста";
        if (error != null)
            return AppServer.Answer.json(200, new JSONObject().put("status", 1).put("error", error));
        note.versions.add(new Version(AppServer.intOf(form.get("date")), note.name, note.text));
        note.text = plain;
        return AppServer.Answer.json(200, new JSONObject().put("status", 0));
    }

    /** The server keeps notes as plain text and sends them entity-encoded. */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
