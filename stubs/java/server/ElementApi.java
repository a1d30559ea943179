/*
 * A stand-in for the element screen's part of the app's server, not the real server: an element's
 * info (a contact group, a channel or community, a service) as the user sees it, and the contact
 * groups the user added as services. Subscriptions and read state of channels are ForumsApi's.
 */
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** GET api/element/info?token=&type=&id= and POST api/element/service (token, type, id, add). */
public final class ElementApi {
    static final Map<String, String> ROUTES = Map.of("api/element/info", "GET", "api/element/service", "POST");

    private final AppServer server;
    /** userId -> the ids of the user's contact groups added as services. */
    private final Map<Integer, Set<Integer>> groupServices = new HashMap<>();

    ElementApi(AppServer server) {
        this.server = server;
    }

    /** Whether userId added their contact group groupId as a service. */
    public boolean isServiceAdded(int userId, int groupId) {
        synchronized (server) {
            return groupServices.getOrDefault(userId, Set.of()).contains(groupId);
        }
    }

    /** Seeds: userId's contact group groupId added as a service. */
    public void addService(int userId, int groupId) {
        synchronized (server) {
            groupServices.computeIfAbsent(userId, u -> new LinkedHashSet<>()).add(groupId);
        }
    }

    /** The channel's messages userId has not read. */
    public int unread(int userId, int channelId) {
        synchronized (server) {
            try {
                JSONObject forum = new JSONObject();
                server.forums().decorate(channelId, userId, forum);
                return forum.getInt("unread");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    AppServer.Answer route(String path, Map<String, String> query, Map<String, String> form) throws JSONException {
        Map<String, String> params = path.equals("api/element/info") ? query : form;
        Integer userId = server.userIdOf(params.get("token"));
        if (userId == null)
            return refuse(401, "unauthorized");
        int type = AppServer.intOf(params.get("type"));
        int id = AppServer.intOf(params.get("id"));
        return path.equals("api/element/info") ? info(userId, type, id) : service(userId, type, id, "1".equals(form.get("add")));
    }

    private AppServer.Answer info(int userId, int type, int id) throws JSONException {
        JSONObject json = new JSONObject().put("result", "true").put("type", type).put("id", id);
        if (type == 3) {
            String name = server.groupName(userId, id);
            if (name == null)
                return refuse(404, "Нет такого элемента");
            json.put("name", name).put("kind", "Группа контактов").put("description", "")
                    .put("members", server.groupSize(userId, id)).put("has_forum", false)
                    .put("subscribed", false).put("service_added", isServiceAdded(userId, id));
        } else if ((type == 1 || type == 4) && server.channelExists(id)) {
            JSONObject forum = new JSONObject();
            server.forums().decorate(id, userId, forum);
            if (forum.getInt("type") != type)
                return refuse(404, "Нет такого элемента");
            json.put("name", server.channelName(id)).put("kind", type == 4 ? "Сообщество" : "Канал")
                    .put("description", "Владелец: " + server.userName(server.channelOwner(id)))
                    .put("members", server.channelMembers(id).size()).put("has_forum", true)
                    .put("subscribed", forum.getBoolean("subscribed")).put("unread", forum.getInt("unread"))
                    .put("service_added", false);
        } else if (type == 5 && server.userServices(userId).contains(id)) {
            JSONObject s = server.services().describe(userId, id);
            json.put("name", s.optString("name")).put("kind", "Сервис").put("description", s.optString("description"))
                    .put("members", 0).put("has_forum", false).put("subscribed", false).put("service_added", true);
        } else {
            return refuse(404, "Нет такого элемента");
        }
        return AppServer.Answer.json(200, json);
    }

    /** Adds (add) or removes the user's contact group as a service; only groups of the user's own. */
    private AppServer.Answer service(int userId, int type, int id, boolean add) throws JSONException {
        if (type != 3 || server.groupName(userId, id) == null)
            return refuse(404, "Нет такой группы");
        Set<Integer> own = groupServices.computeIfAbsent(userId, u -> new LinkedHashSet<>());
        if (add ? !own.add(id) : !own.remove(id))
            return refuse(409, add ? "Сервис уже добавлен" : "Этого сервиса нет в ваших сервисах");
        return AppServer.Answer.json(200, new JSONObject().put("result", "true").put("service_added", add));
    }

    private static AppServer.Answer refuse(int status, String error) throws JSONException {
        return AppServer.Answer.json(status, new JSONObject().put("result", "false").put("error", error));
    }
}
