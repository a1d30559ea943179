/*
 * A stand-in for the app's server (its communities, channel materials and home pages), not the
 * real server. Part of AppServer: it serves api/community/*, api/material/* and api/homepage*.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Communities (each with its channel, a unique short name and an optional photo), invitations to
 * them, materials posted to channels and each user's home page settings, held in memory. Every
 * request is handled under the AppServer's lock.
 */
public final class CommunityApi {
    private static final Pattern UNIQUE_NAME = Pattern.compile("^[A-Za-z0-9-]+$");
    private static final List<String> MATERIAL_TYPES = List.of("news", "press_release", "article");
    private static final List<String> PAGE_TYPES = List.of("standard", "url", "app");

    /** A community; fields holds what the creation form sent. */
    public static final class Community {
        public final int id;
        public final int ownerId;
        public final int channelId;
        public String uniqueName;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public byte[] photo;
        /** Invited user id -> the login the invitation named. */
        public final Map<Integer, String> invited = new LinkedHashMap<>();

        Community(int id, int ownerId, int channelId) {
            this.id = id;
            this.ownerId = ownerId;
            this.channelId = channelId;
        }
    }

    /** A material posted to a channel: its form fields and the names of its files. */
    public record Material(int id, int channelId, int authorId, Map<String, String> fields, List<String> files) {
    }

    private record Part(String name, String fileName, String type, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private record Reply(int status, String type, byte[] body) {
        static Reply json(JSONObject o) {
            return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private final AppServer server;
    private final Map<Integer, Community> communities = new LinkedHashMap<>();
    private final Map<Integer, List<Material>> materials = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> homepages = new LinkedHashMap<>();
    private final Map<Integer, byte[]> homepageImages = new LinkedHashMap<>();
    private int nextMaterialId = 1;

    private CommunityApi(AppServer server) {
        this.server = server;
    }

    static CommunityApi register(AppServer server, HttpServer http) {
        CommunityApi api = new CommunityApi(server);
        for (String path : new String[] {"/api/community/", "/api/material/", "/api/homepage"})
            http.createContext(path, api::handle);
        return api;
    }

    // ---- inspection for tests ---------------------------------------------------------------

    public Community community(int id) {
        synchronized (server) {
            return communities.get(id);
        }
    }

    public List<Material> materials(int channelId) {
        synchronized (server) {
            return new ArrayList<>(materials.getOrDefault(channelId, List.of()));
        }
    }

    public JSONObject homepage(int userId) {
        synchronized (server) {
            return homepages.get(userId);
        }
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            List<Part> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            boolean post = exchange.getRequestMethod().equals("POST");
            synchronized (server) {
                reply = route(path, post, query, parts);
            }
        } catch (Exception e) {
            reply = new Reply(500, "application/json", "{\"error\":\"internal error\"}".getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(String path, boolean post, Map<String, String> query, List<Part> parts) throws JSONException {
        if (path.equals("api/homepage/image") && !post)
            return image(query);
        if (!post && !path.equals("api/homepage"))
            return new Reply(405, "application/json", "{\"error\":\"method not allowed\"}".getBytes(StandardCharsets.UTF_8));
        Integer userId = server.userIdForToken(query.getOrDefault("token", ""));
        switch (path) {
            case "api/community/create": return create(userId, parts);
            case "api/community/rename": return rename(userId, query);
            case "api/community/invite": return invite(userId, parts);
            case "api/material/add": return addMaterial(userId, parts);
            case "api/homepage": return Reply.json(userId == null ? error("invalid user")
                    : new JSONObject().put("result", "true").put("page", page(userId)));
            case "api/homepage/save": return saveHomepage(userId, parts);
            default: return new Reply(404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("result", "false").put("error", text);
    }

    private static String field(List<Part> parts, String name) {
        for (Part p : parts)
            if (p.name().equals(name) && p.fileName() == null)
                return p.text().trim();
        return "";
    }

    private static Part file(List<Part> parts, String name) {
        for (Part p : parts)
            if (p.name().equals(name) && p.fileName() != null)
                return p;
        return null;
    }

    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean isImage(byte[] data) {
        return data != null && data.length > 4 && ((data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
                || (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8));
    }

    private boolean nameTaken(String name, int exceptId) {
        for (Community c : communities.values())
            if (c.id != exceptId && c.uniqueName.equalsIgnoreCase(name))
                return true;
        return false;
    }

    // ---- communities -------------------------------------------------------------------------

    /** POST api/community/create?token= (multipart): a community, its channel and short name. */
    private Reply create(Integer userId, List<Part> parts) throws JSONException {
        if (userId == null)
            return Reply.json(new JSONObject().put("error", "Invalid user"));
        String title = field(parts, "title");
        if (title.isEmpty())
            return Reply.json(new JSONObject().put("error", "Empty title"));
        String parent = field(parts, "parent_id");
        if (!parent.isEmpty()) {
            int parentId = intOf(parent, -1);
            if (!server.isChannelOwner(parentId, userId) && !communities.containsKey(parentId))
                return Reply.json(new JSONObject().put("errors", new JSONArray().put("Failed to create community or organization: invalid parent")));
        }
        // the community is its channel, of type 4, under the same id (as the sync lists it)
        int channelId = server.addChannel(title, userId);
        server.forums().setType(channelId, 4);
        Community c = new Community(channelId, userId, channelId);
        for (Part p : parts)
            if (p.fileName() == null)
                c.fields.put(p.name(), p.text().trim());
        String name = "community" + c.id;
        for (int i = 2; nameTaken(name, c.id); i++)
            name = "community" + c.id + "-" + i;
        c.uniqueName = name;
        Part photo = file(parts, "photo");
        if (photo != null && isImage(photo.data()))
            c.photo = photo.data();
        communities.put(c.id, c);
        return Reply.json(new JSONObject().put("error", "").put("company", new JSONObject().put("id", c.id)
                .put("minitel", c.uniqueName).put("photo_id", c.photo == null ? 0 : c.id).put("channel_id", channelId)));
    }

    /** POST api/community/rename?token=&id=&name= : the owner gives the community another free short name. */
    private Reply rename(Integer userId, Map<String, String> q) throws JSONException {
        Community c = communities.get(intOf(q.getOrDefault("id", ""), -1));
        if (userId == null || c == null || c.ownerId != userId)
            return Reply.json(new JSONObject().put("status", "false").put("error", "Invalid user"));
        String name = q.getOrDefault("name", "").trim();
        String err = null;
        if (name.length() < 8)
            err = "The unique name is too short";
        else if (name.length() > 32)
            err = "The unique name is too long";
        else if (!UNIQUE_NAME.matcher(name).matches())
            err = "Invalid unique name";
        else if (nameTaken(name, c.id))
            err = "The unique name is already in use";
        if (err != null)
            return Reply.json(new JSONObject().put("status", "false").put("error", err));
        c.uniqueName = name;
        return Reply.json(new JSONObject().put("status", "true").put("unique_name", name));
    }

    /** POST api/community/invite?token= (multipart to, from, users): a result per named user. */
    private Reply invite(Integer userId, List<Part> parts) throws JSONException {
        Community c = communities.get(intOf(field(parts, "to"), -1));
        if (userId == null || intOf(field(parts, "from"), -1) != userId)
            return Reply.json(new JSONObject().put("error", "Invalid user"));
        if (c == null)
            return Reply.json(new JSONObject().put("error", "No such community"));
        if (c.ownerId != userId && !server.isChannelMember(c.channelId, userId))
            return Reply.json(new JSONObject().put("error", "Not a member"));
        JSONObject results = new JSONObject();
        for (String login : field(parts, "users").split(",")) {
            login = login.trim();
            if (login.isEmpty())
                continue;
            Integer invited = server.userIdByLogin(login);
            boolean ok = invited != null && !server.isChannelMember(c.channelId, invited) && !c.invited.containsKey(invited);
            if (ok)
                c.invited.put(invited, login);
            results.put(login, new JSONObject().put("result", ok));
        }
        return Reply.json(new JSONObject().put("users", results));
    }

    // ---- materials ---------------------------------------------------------------------------

    /** POST api/material/add?token= (multipart): a material for a channel the user is a member of. */
    private Reply addMaterial(Integer userId, List<Part> parts) throws JSONException {
        if (userId == null)
            return Reply.json(error("Неверный пользователь"));
        int channelId = intOf(field(parts, "channel_id"), -1);
        if (!server.isChannelMember(channelId, userId))
            return Reply.json(error("Нет доступа к каналу"));
        if (!MATERIAL_TYPES.contains(field(parts, "type")))
            return Reply.json(error("Неизвестный тип материала"));
        if (field(parts, "title").isEmpty() || field(parts, "text").isEmpty())
            return Reply.json(error("Не заданы заголовок или текст"));
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> files = new ArrayList<>();
        for (Part p : parts) {
            if (p.fileName() == null)
                fields.put(p.name(), p.text().trim());
            else
                files.add(p.name() + ":" + p.fileName() + ":" + p.data().length);
        }
        Material m = new Material(nextMaterialId++, channelId, userId, fields, files);
        materials.computeIfAbsent(channelId, k -> new ArrayList<>()).add(m);
        return Reply.json(new JSONObject().put("result", "true").put("id", m.id()));
    }

    // ---- home pages --------------------------------------------------------------------------

    private JSONObject page(int userId) throws JSONException {
        JSONObject page = homepages.get(userId);
        if (page != null)
            return new JSONObject(page.toString());
        return new JSONObject().put("info", "").put("name", "").put("android", true).put("ios", true)
                .put("use_homepage", false).put("type", "standard").put("url", "").put("app_id", "")
                .put("start_tab", "").put("font_color", "#000000").put("image_url", "").put("links", new JSONArray());
    }

    /** POST api/homepage/save?token= (multipart): checks and stores the user's home page. */
    private Reply saveHomepage(Integer userId, List<Part> parts) throws JSONException {
        if (userId == null)
            return Reply.json(error("Неверный пользователь"));
        String type = field(parts, "type");
        if (!PAGE_TYPES.contains(type))
            return Reply.json(error("Неизвестный тип страницы"));
        String url = field(parts, "url");
        String appId = field(parts, "app_id");
        if (type.equals("url") && !url.matches("^https?://\\S+$"))
            return Reply.json(error("Неверный адрес страницы"));
        if (type.equals("app")) {
            url = server.userServiceStartUrl(userId, intOf(appId, -1));
            if (url == null)
                return Reply.json(error("Сервис не найден"));
        }
        JSONArray links;
        try {
            links = new JSONArray(field(parts, "links").isEmpty() ? "[]" : field(parts, "links"));
        } catch (JSONException e) {
            return Reply.json(error("Неверный список ссылок"));
        }
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link == null || link.optString("title").isEmpty() || !link.optString("url").matches("^https?://\\S+$"))
                return Reply.json(error("Неверная ссылка " + (i + 1)));
        }
        JSONObject page = page(userId);
        page.put("info", field(parts, "info")).put("name", field(parts, "name"))
                .put("android", field(parts, "android").equals("true")).put("ios", field(parts, "ios").equals("true"))
                .put("use_homepage", field(parts, "use_homepage").equals("true")).put("type", type)
                .put("url", type.equals("standard") ? "" : url).put("app_id", type.equals("app") ? appId : "")
                .put("start_tab", field(parts, "start_tab")).put("font_color", field(parts, "font_color"))
                .put("links", links);
        Part background = file(parts, "background");
        if (background != null) {
            if (!isImage(background.data()))
                return Reply.json(error("Файл не является изображением"));
            homepageImages.put(userId, background.data());
            page.put("image_url", "api/homepage/image?id=" + userId + "&v=" + Arrays.hashCode(background.data()));
        } else if (field(parts, "remove_image").equals("1")) {
            homepageImages.remove(userId);
            page.put("image_url", "");
        }
        homepages.put(userId, page);
        return Reply.json(new JSONObject().put("result", "true").put("page", page));
    }

    /** GET api/homepage/image?id= : a home page's background image. */
    private Reply image(Map<String, String> q) {
        byte[] data = homepageImages.get(intOf(q.getOrDefault("id", ""), -1));
        if (data == null)
            return new Reply(404, "text/plain", new byte[0]);
        return new Reply(200, data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", data);
    }

    // ---- parsing -----------------------------------------------------------------------------

    private static Map<String, String> parseQuery(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null)
            return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty())
                continue;
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The parts of a multipart/form-data body; none for another content type. */
    private static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
            return parts;
        int b = contentType.indexOf("boundary=");
        if (b < 0)
            return parts;
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            if (headerEnd < 0 || headerEnd > next)
                break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            parts.add(new Part(attribute(headers, "name"), attribute(headers, "filename"), header(headers, "Content-Type"), data));
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n"))
            if (line.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT) + ":"))
                return line.substring(name.length() + 1).trim();
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
