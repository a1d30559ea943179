/*
 * A stand-in for the app's server, not the real server: the conversations between users (part of
 * AppServer, which routes api/chat/messages and api/chat/send here).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Messages between two users, each with its key (type 1 = this server's part, id its number), the
 * sender, the receiver, the text with its markup ("[quote <params>]...[/quote]" before it, a
 * "[files_json]{...}[/files_json]" block after it), the time, a forwarded message's original author
 * and time, and whether the receiver has fetched it.
 */
public final class ChatApi {
    static final Map<String, String> ROUTES = Map.of("api/chat/messages", "GET", "api/chat/send", "POST");
    static final int SERVER_PART = 1;

    private final AppServer server;
    private final List<JSONObject> messages = new ArrayList<>();
    private int nextId = 1;

    ChatApi(AppServer server) {
        this.server = server;
    }

    /** Stores a message from one registered user to another; its id, -1 when refused. */
    public int addMessage(int fromUserId, int toUserId, String text) throws JSONException {
        return addForwarded(fromUserId, toUserId, text, 0, 0);
    }

    /** Like addMessage, the text first written by forwardAuthorId at forwardDate (unix seconds). */
    public int addForwarded(int fromUserId, int toUserId, String text, int forwardAuthorId, int forwardDate)
            throws JSONException {
        synchronized (server) {
            if (!server.hasUser(fromUserId) || !server.hasUser(toUserId) || fromUserId == toUserId
                    || text == null || text.trim().isEmpty())
                return -1;
            if (forwardAuthorId != 0 && !server.hasUser(forwardAuthorId))
                return -1;
            int id = nextId++;
            JSONObject m = new JSONObject().put("type", SERVER_PART).put("id", id).put("from", fromUserId)
                    .put("to", toUserId).put("text", text).put("date", (int) (System.currentTimeMillis() / 1000L))
                    .put("read", false);
            if (forwardAuthorId != 0)
                m.put("forward_author", forwardAuthorId).put("forward_author_name", server.userName(forwardAuthorId))
                        .put("forward_date", forwardDate);
            messages.add(m);
            return id;
        }
    }

    /** A quote of message id as a message's text starts it: "[quote msgid=..;sender=..;date=..]text[/quote]". */
    public String quoteOf(int id) {
        synchronized (server) {
            JSONObject m = find(id);
            if (m == null)
                return "";
            String params = "msgid=" + SERVER_PART + ":" + id + ";sender=2:" + m.optInt("from") + ";date=" + m.optInt("date");
            return "[quote " + URLEncoder.encode(params, StandardCharsets.UTF_8) + "]" + m.optString("text") + "[/quote]";
        }
    }

    /** The texts between two users, oldest first, for tests. */
    public List<String> texts(int userA, int userB) {
        synchronized (server) {
            List<String> list = new ArrayList<>();
            for (JSONObject m : messages)
                if (between(m, userA, userB))
                    list.add(m.optString("text"));
            return list;
        }
    }

    AppServer.Answer route(String path, Map<String, String> query, Map<String, String> form) throws JSONException {
        Integer userId = server.userIdOf(query.get("token"));
        if (userId == null)
            return AppServer.Answer.json(401, new JSONObject().put("error", "unauthorized"));
        return path.equals("api/chat/messages") ? list(userId, query) : send(userId, form);
    }

    /** GET api/chat/messages?token=&user= : {"messages": [...]} between the two, oldest first; fetching marks them read. */
    private AppServer.Answer list(int userId, Map<String, String> query) throws JSONException {
        int other = AppServer.intOf(query.get("user"));
        if (other <= 0 || !server.hasUser(other))
            return AppServer.Answer.json(404, new JSONObject().put("error", "Пользователь не найден"));
        JSONArray list = new JSONArray();
        for (JSONObject m : messages)
            if (between(m, userId, other)) {
                list.put(new JSONObject(m.toString()));
                if (m.optInt("to") == userId)
                    m.put("read", true);
            }
        return AppServer.Answer.json(200, new JSONObject().put("messages", list));
    }

    /** POST api/chat/send?token= with user, text: {"message": {...}}; an empty text or unknown user is refused. */
    private AppServer.Answer send(int userId, Map<String, String> form) throws JSONException {
        int other = AppServer.intOf(form.get("user"));
        String text = form.get("text");
        if (other <= 0 || !server.hasUser(other) || other == userId)
            return AppServer.Answer.json(404, new JSONObject().put("error", "Пользователь не найден"));
        if (text == null || text.trim().isEmpty())
            return AppServer.Answer.json(400, new JSONObject().put("error", "Пустое сообщение"));
        int id = addMessage(userId, other, text);
        return AppServer.Answer.json(200, new JSONObject().put("message", find(id)));
    }

    private JSONObject find(int id) {
        for (JSONObject m : messages)
            if (m.optInt("id") == id)
                return m;
        return null;
    }

    private static boolean between(JSONObject m, int a, int b) {
        int from = m.optInt("from"), to = m.optInt("to");
        return (from == a && to == b) || (from == b && to == a);
    }
}
