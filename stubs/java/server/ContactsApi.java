package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the server's contact groups and users' catalogue (part of AppServer): moving a
 * contact group within the user's list, renaming it, deleting it with its contacts; the catalogue
 * of registered users by the first letter of their surname, with a search. A group may stand for
 * a user (its owner), which the sync reports as "owner_id" and "owner_name"; a user's public note
 * is reported to their contacts as "note" and "note_date".
 */
public final class ContactsApi {
    /** The path of each endpoint and its method. */
    static final Map<String, String> ROUTES = Map.of(
            "api/contacts/group_move", "POST", "api/contacts/group_rename", "POST",
            "api/contacts/group_delete", "POST", "api/contacts/catalog", "GET");

    private final AppServer server;
    /** group id -> the user the group stands for. */
    private final Map<Integer, Integer> owners = new HashMap<>();

    ContactsApi(AppServer server) {
        this.server = server;
    }

    /** Makes group groupId stand for user ownerId. */
    public synchronized void setGroupOwner(int groupId, int ownerId) {
        owners.put(groupId, ownerId);
    }

    /** The sync's fields of a group: its owner, when it has one. */
    synchronized JSONObject decorateGroup(int groupId, JSONObject json) throws JSONException {
        Integer owner = owners.get(groupId);
        if (owner != null)
            json.put("owner_id", owner).put("owner_name", server.userName(owner));
        return json;
    }

    /** A user's public note and when it was written (unix seconds). */
    private record Note(String text, long date) {
    }

    private final Map<Integer, Note> notes = new HashMap<>();

    /** Sets userId's public note, which the sync shows to those who have them in their contacts. */
    public synchronized void setNote(int userId, String text, long date) {
        notes.put(userId, new Note(text, date));
    }

    /** The sync's fields of a contact: its public note, when it has one. */
    synchronized JSONObject decorateContact(int userId, JSONObject json) throws JSONException {
        Note note = notes.get(userId);
        if (note != null)
            json.put("note", note.text()).put("note_date", note.date());
        return json;
    }

    synchronized AppServer.Answer route(String path, Map<String, String> query, Map<String, String> form)
            throws JSONException {
        Integer me = server.userIdOf(query.get("token"));
        if (me == null)
            return error(401, "unauthorized");
        if (path.equals("api/contacts/catalog"))
            return catalog(me, query.getOrDefault("q", "").trim());
        int groupId = AppServer.intOf(form.get("group"));
        if (groupId <= 0 || server.groupName(me, groupId) == null)
            return error(404, "Группа не найдена");
        switch (path) {
            case "api/contacts/group_move":
                return move(me, groupId, form.getOrDefault("direction", ""));
            case "api/contacts/group_rename": {
                String name = form.getOrDefault("name", "").trim();
                if (name.isEmpty())
                    return error(400, "Введите название группы");
                for (int id : server.groupIds(me))
                    if (id != groupId && server.groupName(me, id).equals(name))
                        return error(409, "Это название уже занято");
                server.renameGroup(groupId, name);
                return AppServer.Answer.json(200, new JSONObject().put("result", "true"));
            }
            default: { // api/contacts/group_delete
                server.contactsOf(me).values().removeIf(g -> g == groupId);
                server.removeGroup(groupId);
                owners.remove(groupId);
                return AppServer.Answer.json(200, new JSONObject().put("result", "true"));
            }
        }
    }

    /** direction: start, up, down or end. */
    private AppServer.Answer move(int me, int groupId, String direction) throws JSONException {
        List<Integer> order = server.groupIds(me);
        int pos = order.indexOf(groupId);
        int to;
        switch (direction) {
            case "start": to = 0; break;
            case "up": to = pos - 1; break;
            case "down": to = pos + 1; break;
            case "end": to = order.size() - 1; break;
            default: return error(400, "Неверное направление");
        }
        if (to < 0 || to >= order.size() || to == pos)
            return error(409, "Группу нельзя переместить");
        order.remove(pos);
        order.add(to, groupId);
        server.reorderGroups(order);
        return AppServer.Answer.json(200, new JSONObject().put("result", "true"));
    }

    /** The registered users (but me) whose name or e-mail holds q, by the first letter of the surname. */
    private AppServer.Answer catalog(int me, String q) throws JSONException {
        String wanted = q.toLowerCase(Locale.ROOT);
        Map<Integer, Integer> contacts = server.contactsOf(me);
        TreeMap<String, JSONArray> letters = new TreeMap<>();
        for (int id : server.userIds()) {
            if (id == me)
                continue;
            String name = server.userName(id);
            String email = server.userEmail(id);
            if (!wanted.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(wanted)
                    && !email.toLowerCase(Locale.ROOT).contains(wanted))
                continue;
            String familia = server.userField(id, "familia");
            String letter = familia.isEmpty() ? "#" : familia.substring(0, 1).toUpperCase(Locale.ROOT);
            letters.computeIfAbsent(letter, k -> new JSONArray()).put(new JSONObject().put("id", id)
                    .put("name", name).put("email", email).put("online", server.isOnline(id))
                    .put("in_contacts", contacts.containsKey(id)));
        }
        JSONArray groups = new JSONArray();
        int n = 1;
        for (Map.Entry<String, JSONArray> e : letters.entrySet())
            groups.put(new JSONObject().put("id", n++).put("name", e.getKey()).put("users", e.getValue()));
        return AppServer.Answer.json(200, new JSONObject().put("groups", groups));
    }

    private static AppServer.Answer error(int status, String text) throws JSONException {
        return AppServer.Answer.json(status, new JSONObject().put("error", text));
    }
}
