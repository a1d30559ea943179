package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's user actions of the other user's screen (part of AppServer): adding a
 * user to the signed-in user's contacts (into an existing or a new contact group), moving a contact
 * to another group, removing a contact; complaints about a user; each user's blacklist. The
 * contacts and groups are AppServer's own (the sync reports them); complaints and blacklists are
 * kept here.
 */
public final class UserApi {
    /** The path of each endpoint and its method. */
    static final Map<String, String> ROUTES = Map.of(
            "api/contacts/add", "POST", "api/contacts/move", "POST", "api/contacts/remove", "POST",
            "api/users/complain", "POST", "api/blacklist", "GET",
            "api/blacklist/add", "POST", "api/blacklist/remove", "POST");

    /** A complaint as posted: who complained, about whom, where, and the text. */
    public record Complaint(int fromUserId, int aboutUserId, String source, String text) {
    }

    private final AppServer server;
    private final List<Complaint> complaints = new ArrayList<>();
    private final Map<Integer, Set<Integer>> blacklists = new LinkedHashMap<>();

    UserApi(AppServer server) {
        this.server = server;
    }

    public synchronized List<Complaint> complaints() {
        return new ArrayList<>(complaints);
    }

    /** The ids in userId's blacklist, in the order they were added. */
    public synchronized List<Integer> blacklist(int userId) {
        return new ArrayList<>(blacklists.getOrDefault(userId, Set.of()));
    }

    /** Puts blockedId in userId's blacklist (as api/blacklist/add does). */
    public synchronized void addToBlacklist(int userId, int blockedId) {
        blacklists.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(blockedId);
    }

    /** The group of contactId among userId's contacts (0: none), null when not a contact. */
    public Integer contactGroup(int userId, int contactId) {
        return server.contactsOf(userId).get(contactId);
    }

    /** The name of userId's contact group groupId, null when it is not theirs. */
    public String groupName(int userId, int groupId) {
        return server.groupName(userId, groupId);
    }

    synchronized AppServer.Answer route(String path, Map<String, String> query, Map<String, String> form)
            throws JSONException {
        Integer me = server.userIdOf(query.get("token"));
        if (me == null)
            return error(401, "unauthorized");
        if (path.equals("api/blacklist"))
            return blacklistAnswer(me);
        int other = AppServer.intOf(form.get("user_id"));
        if (other <= 0 || !server.hasUser(other))
            return error(404, "Пользователь не найден");
        if (other == me)
            return error(400, "Это ваша учетная запись");
        Map<Integer, Integer> contacts = server.contactsOf(me);
        switch (path) {
            case "api/contacts/add":
                if (contacts.containsKey(other))
                    return error(409, "Пользователь уже в контактах");
                return putInGroup(me, other, form, contacts);
            case "api/contacts/move":
                if (!contacts.containsKey(other))
                    return error(404, "Пользователя нет в контактах");
                return putInGroup(me, other, form, contacts);
            case "api/contacts/remove":
                if (!contacts.containsKey(other))
                    return error(404, "Пользователя нет в контактах");
                contacts.remove(other);
                return AppServer.Answer.json(200, new JSONObject().put("result", "true").put("user_id", other));
            case "api/users/complain":
                complaints.add(new Complaint(me, other, form.getOrDefault("source", ""), form.getOrDefault("text", "")));
                return AppServer.Answer.json(200, new JSONObject().put("result", "true"));
            case "api/blacklist/add":
                addToBlacklist(me, other);
                return blacklistAnswer(me);
            default: // api/blacklist/remove
                if (!blacklists.getOrDefault(me, Set.of()).contains(other))
                    return error(404, "Пользователя нет в черном списке");
                blacklists.get(me).remove(other);
                return blacklistAnswer(me);
        }
    }

    /** Into the group group_id (one of me's groups) or a new group group_name (a name not yet taken). */
    private AppServer.Answer putInGroup(int me, int other, Map<String, String> form, Map<Integer, Integer> contacts)
            throws JSONException {
        String newName = form.getOrDefault("group_name", "").trim();
        int groupId;
        boolean created = false;
        if (form.containsKey("group_id")) {
            groupId = AppServer.intOf(form.get("group_id"));
            if (server.groupName(me, groupId) == null)
                return error(404, "Группа не найдена");
        } else if (!newName.isEmpty()) {
            for (int id : server.groupIds(me))
                if (server.groupName(me, id).equals(newName))
                    return error(409, "Это название уже занято");
            groupId = server.addGroup(me, newName);
            created = true;
        } else {
            return error(400, "Необходимо выбрать группу");
        }
        if (contacts.containsKey(other) && contacts.get(other) == groupId)
            return error(409, "Пользователь уже в группе");
        contacts.put(other, groupId);
        JSONObject answer = new JSONObject().put("result", "true").put("user_id", other).put("group_id", groupId)
                .put("group", new JSONObject().put("id", groupId).put("name", server.groupName(me, groupId)));
        return AppServer.Answer.json(created ? 201 : 200, answer);
    }

    private AppServer.Answer blacklistAnswer(int me) throws JSONException {
        JSONArray list = new JSONArray();
        for (int id : blacklists.getOrDefault(me, Set.of()))
            list.put(new JSONObject().put("id", id).put("name", server.userName(id)));
        return AppServer.Answer.json(200, new JSONObject().put("result", "true").put("blacklist", list));
    }

    private static AppServer.Answer error(int status, String text) throws JSONException {
        return AppServer.Answer.json(status, new JSONObject().put("error", text));
    }
}
