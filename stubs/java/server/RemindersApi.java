/*
 * A stand-in for the app's server, not the real server: the users' important notifications
 * (part of AppServer, which routes api/notifications here).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Each user's notifications, grouped by the tab the app shows them under. */
public final class RemindersApi {
    private record Notification(int id, int userId, String tab, int kind, int elementId, String title, String text, long time) {
    }

    private final AppServer server;
    private final List<Notification> notifications = new ArrayList<>();

    RemindersApi(AppServer server) {
        this.server = server;
    }

    /** Keeps a notification for a registered user; its id, or -1 for an unknown user or no tab. */
    public int addNotification(int userId, String tab, int kind, int elementId, String title, String text) {
        synchronized (server) {
            if (!server.hasUser(userId) || tab == null || tab.isBlank())
                return -1;
            int id = notifications.size() + 1;
            notifications.add(new Notification(id, userId, tab, kind, elementId, title, text, System.currentTimeMillis() / 1000));
            return id;
        }
    }

    /** GET api/notifications?token= : the signed-in user's notifications, newest first; null for a bad token. */
    JSONObject notifications(Integer userId) throws JSONException {
        if (userId == null)
            return null;
        JSONArray list = new JSONArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (n.userId() == userId)
                list.put(new JSONObject().put("id", n.id()).put("tab", n.tab()).put("kind", n.kind())
                        .put("element_id", n.elementId()).put("title", n.title()).put("text", n.text())
                        .put("time", n.time()));
        }
        return new JSONObject().put("notifications", list);
    }

    static Integer userOf(Map<String, Integer> tokens, String token) {
        return token == null ? null : tokens.get(token.trim());
    }
}
