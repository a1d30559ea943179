/*
 * A stand-in for the global search part of the app's server, not the real server: it answers each
 * search from what the stand-in stores (users, organisations and communities (channels of type 4),
 * channel messages with their numbers, channels and the users' marks that MarksApi keeps, with their keys).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/** The global search's data and its one endpoint, api/search?token=&type=&element=&q=. */
public final class SearchApi {
    static final Map<String, String> ROUTES = Map.of("api/search", "GET");

    private final AppServer server;

    SearchApi(AppServer server) {
        this.server = server;
    }

    /** type 0 people and organisations, 1 messages, 2 channels, 3 marks; element "type:id" narrows 1 and 3. */
    AppServer.Answer route(Map<String, String> query) throws JSONException {
        Integer userId = server.userIdOf(query.get("token"));
        if (userId == null)
            return refuse(401, "unauthorized");
        String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty())
            return refuse(400, "empty query");
        int type = AppServer.intOf(query.get("type"));
        String element = query.getOrDefault("element", "");
        JSONArray items = new JSONArray();
        switch (query.getOrDefault("type", "")) {
            case "0":
                for (int id : server.userIds())
                    if (id != userId && matches(server.userName(id), q))
                        items.put(item(2, id, server.userName(id), ""));
                for (int id : server.channelIds())
                    if (server.forums().typeOf(id) == 4 && matches(server.channelName(id), q))
                        items.put(item(4, id, server.channelName(id), ""));
                break;
            case "1":
                for (int id : server.channelIds()) {
                    if (!(server.isChannelMember(id, userId) || server.forums().isSubscribed(id, userId))
                            || !(element.isEmpty() || element.equals(server.forums().typeOf(id) + ":" + id)))
                        continue;
                    for (Map.Entry<Integer, String> m : server.forums().numberedTexts(id).entrySet())
                        if (matches(m.getValue(), q))
                            items.put(item(server.forums().typeOf(id), id, server.channelName(id), m.getValue())
                                    .put("num", m.getKey()));
                }
                break;
            case "2":
                for (int id : server.channelIds())
                    if (matches(server.channelName(id), q))
                        items.put(item(server.forums().typeOf(id), id, server.channelName(id), ""));
                break;
            case "3":
                // the user's marks as MarksApi keeps them, with their key (ser, num)
                for (JSONObject m : server.marks.kept(userId))
                    if (matches(m.optString("text"), q)
                            && (element.isEmpty() || element.equals(m.optInt("type") + ":" + m.optInt("element"))))
                        items.put(item(m.optInt("type"), m.optInt("element"), nameOf(m.optInt("type"), m.optInt("element")),
                                m.optString("text")).put("ser", m.optInt("ser")).put("num", m.optInt("num")));
                break;
            default:
                return refuse(400, "unknown search type " + type);
        }
        return AppServer.Answer.json(200, new JSONObject().put("status", true).put("items", items));
    }

    private String nameOf(int type, int id) {
        if (type == 2)
            return server.userName(id);
        return server.channelExists(id) ? server.channelName(id) : "";
    }

    private static boolean matches(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }

    private static JSONObject item(int type, int id, String name, String text) throws JSONException {
        return new JSONObject().put("type", type).put("id", id).put("name", name).put("text", text);
    }

    private static AppServer.Answer refuse(int status, String error) throws JSONException {
        return AppServer.Answer.json(status, new JSONObject().put("status", false).put("error_text", error));
    }
}
