/*
 * A stand-in for the app's server, not the real server: each user's marks and mark folders
 * (part of AppServer, which routes api/marks and api/marks/save here).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each user's marks by key (ser, num) -- ser is the user's id, num the number the app gave it --
 * with the fields the app keeps: element (type, id), folder (the folder's key), folder flag, text,
 * flag colour, reminder, periodic reminder, star, marked message, date, deleted.
 */
public final class MarksApi {
    static final Map<String, String> ROUTES = Map.of("api/marks", "GET", "api/marks/save", "POST");

    private final AppServer server;
    /** user id -> "ser:num" -> the mark as the app sent it. */
    private final Map<Integer, Map<String, JSONObject>> marks = new LinkedHashMap<>();

    MarksApi(AppServer server) {
        this.server = server;
    }

    /** The user's marks that are not deleted (texts), for tests. */
    public List<String> texts(int userId) {
        synchronized (server) {
            List<String> list = new ArrayList<>();
            for (JSONObject m : marks.getOrDefault(userId, Map.of()).values())
                if (!m.optBoolean("deleted"))
                    list.add(m.optString("text"));
            return list;
        }
    }

    /** The user's marks that are not deleted, as kept. */
    List<JSONObject> kept(int userId) {
        synchronized (server) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject m : marks.getOrDefault(userId, Map.of()).values())
                if (!m.optBoolean("deleted"))
                    list.add(m);
            return list;
        }
    }

    /** Keeps a mark of a registered user on element (type, id); its key's num, or -1. */
    public int addMark(int userId, int type, int elementId, String text, int flag) throws JSONException {
        synchronized (server) {
            if (!server.hasUser(userId) || text == null)
                return -1;
            Map<String, JSONObject> own = marks.computeIfAbsent(userId, k -> new LinkedHashMap<>());
            int num = 100000 + own.size() + 1;
            own.put(userId + ":" + num, new JSONObject().put("ser", userId).put("num", num).put("type", type)
                    .put("element", elementId).put("text", text).put("flag", flag)
                    .put("date", (int) (System.currentTimeMillis() / 1000L)));
            return num;
        }
    }

    /** Keeps a mark of a registered user on message msgNum of channel channelId; its key's num, or -1. */
    public int addMessageMark(int userId, int channelId, int msgNum, String text, int flag) throws JSONException {
        synchronized (server) {
            int num = addMark(userId, 1, channelId, text, flag);
            if (num > 0)
                marks.get(userId).get(userId + ":" + num).put("chat", channelId).put("msg", msgNum);
            return num;
        }
    }

    AppServer.Answer route(String path, Map<String, String> query, Map<String, String> form) throws JSONException {
        Integer userId = server.userIdOf(query.get("token"));
        if (userId == null)
            return AppServer.Answer.json(401, new JSONObject().put("error", "unauthorized"));
        return path.equals("api/marks") ? list(userId) : save(userId, form);
    }

    /** GET api/marks?token= : {"marks": [...]} with the deleted ones (so other devices drop them). */
    private AppServer.Answer list(int userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject m : marks.getOrDefault(userId, Map.of()).values())
            list.put(m);
        return AppServer.Answer.json(200, new JSONObject().put("marks", list));
    }

    /**
     * POST api/marks/save?token= with marks=[{ser, num, ...}]: keeps each mark of the user's own
     * (ser = the user); {"results": [{ser, num, status}]}: 0 kept, 1 refused (another user's key,
     * no key, no text).
     */
    private AppServer.Answer save(int userId, Map<String, String> form) throws JSONException {
        String body = form.get("marks");
        if (body == null)
            return AppServer.Answer.json(400, new JSONObject().put("error", "no marks"));
        JSONArray sent;
        try {
            sent = new JSONArray(body);
        } catch (JSONException e) {
            return AppServer.Answer.json(400, new JSONObject().put("error", "bad marks"));
        }
        Map<String, JSONObject> own = marks.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        JSONArray results = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject m = sent.getJSONObject(i);
            int ser = m.optInt("ser", -1);
            int num = m.optInt("num", -1);
            boolean ok = ser == userId && num > 0 && m.has("text") && m.has("type") && m.has("element");
            if (ok)
                own.put(ser + ":" + num, m);
            results.put(new JSONObject().put("ser", ser).put("num", num).put("status", ok ? 0 : 1));
        }
        return AppServer.Answer.json(200, new JSONObject().put("results", results));
    }
}
