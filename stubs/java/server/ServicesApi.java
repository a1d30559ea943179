/*
 * A stand-in for the services part of the app's server, not the real server: the catalogue of
 * services, its search and paging, and adding, removing and reading the user's own services.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The services endpoints of AppServer; its data is AppServer's catalogue and users' services. */
final class ServicesApi {
    static final int PAGE = 20;
    static final Map<String, String> ROUTES = Map.of(
            "api/services/catalog", "GET", "api/services/add", "POST",
            "api/services/remove", "POST", "api/services/read", "POST");

    /** The start command's catalogue: name, start URL, description, provider. */
    static final String[][] CATALOGUE = {
            {"Погода", "https://example.org/weather", "Прогноз погоды на неделю", "Метеослужба"},
            {"Расписание", "https://example.org/timetable", "Расписание электричек", "Пригородные перевозки"},
            {"Библиотека", "https://example.org/library", "Каталог городской библиотеки", "Городская библиотека"},
            {"Заявки", "", "Заявки в управляющую компанию", "Управляющая компания"},
    };

    private final AppServer server;
    private final Map<Integer, Integer> priority = new HashMap<>();
    private final Map<Integer, String> parentName = new HashMap<>();
    private final Map<Integer, Boolean> forum = new HashMap<>();
    /** "userId:serviceId" -> unread items of the service's forum. */
    private final Map<String, Integer> unread = new HashMap<>();

    ServicesApi(AppServer server) {
        this.server = server;
    }

    void setPriority(int serviceId, int value) {
        priority.put(serviceId, value);
    }

    void setParentName(int serviceId, String name) {
        parentName.put(serviceId, name);
    }

    void setForum(int serviceId, boolean hasForum) {
        forum.put(serviceId, hasForum);
    }

    void setUnread(int userId, int serviceId, int count) {
        unread.put(userId + ":" + serviceId, count);
    }

    int unread(int userId, int serviceId) {
        return unread.getOrDefault(userId + ":" + serviceId, 0);
    }

    /** The service's fields as the sync and the add answer give them to the user. */
    JSONObject describe(int userId, int serviceId) throws JSONException {
        return server.serviceJson(serviceId)
                .put("priority", priority.getOrDefault(serviceId, 0))
                .put("parent_name", parentName.getOrDefault(serviceId, ""))
                .put("has_forum", forum.getOrDefault(serviceId, false))
                .put("unread", unread(userId, serviceId));
    }

    JSONObject route(String path, Map<String, String> query, Map<String, String> form) throws JSONException {
        Map<String, String> params = path.equals("api/services/catalog") ? query : form;
        Integer userId = server.userOfToken(params.getOrDefault("token", ""));
        if (userId == null)
            return null;
        switch (path) {
            case "api/services/catalog": return catalog(userId, query);
            case "api/services/add": return add(userId, form);
            case "api/services/remove": return remove(userId, form);
            default: return read(userId, form);
        }
    }

    /** The catalogue's services the user has not added, matching q (name or description), a page from offset. */
    private JSONObject catalog(int userId, Map<String, String> q) throws JSONException {
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int offset = Math.max(0, parseInt(q.get("offset")));
        Set<Integer> own = server.userServices(userId);
        JSONArray page = new JSONArray();
        int matched = 0;
        for (int id : server.catalogueIds()) {
            if (own.contains(id))
                continue;
            JSONObject s = describe(userId, id);
            String hay = (s.getString("name") + " " + s.getString("description")).toLowerCase(Locale.ROOT);
            if (!text.isEmpty() && !hay.contains(text))
                continue;
            if (matched >= offset && matched < offset + PAGE)
                page.put(new JSONObject().put("id", id).put("name", s.getString("name"))
                        .put("description", s.getString("description"))
                        .put("parent_name", s.getString("parent_name")));
            matched++;
        }
        return new JSONObject().put("services", page).put("offset", offset)
                .put("more", matched > offset + PAGE);
    }

    private JSONObject add(int userId, Map<String, String> form) throws JSONException {
        int id = parseInt(form.get("id"));
        if (!server.catalogueIds().contains(id))
            return new JSONObject().put("result", "false").put("error", "Нет такого сервиса");
        Set<Integer> own = server.userServices(userId);
        if (!own.add(id))
            return new JSONObject().put("result", "false").put("error", "Сервис уже добавлен");
        return new JSONObject().put("result", "true").put("service", describe(userId, id));
    }

    private JSONObject remove(int userId, Map<String, String> form) throws JSONException {
        if (!server.userServices(userId).remove(parseInt(form.get("id"))))
            return new JSONObject().put("result", "false").put("error", "Этого сервиса нет в ваших сервисах");
        return new JSONObject().put("result", "true");
    }

    private JSONObject read(int userId, Map<String, String> form) throws JSONException {
        int id = parseInt(form.get("id"));
        if (!server.userServices(userId).contains(id))
            return new JSONObject().put("result", "false").put("error", "Этого сервиса нет в ваших сервисах");
        unread.remove(userId + ":" + id);
        return new JSONObject().put("result", "true");
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
