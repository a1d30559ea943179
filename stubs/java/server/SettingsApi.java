package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's settings, version and tech-info calls, not the real ones: the
 * published version of the app and its APK (files/NAME), the screenshots sent from the tech info
 * screen, and the edit links of the settings pages. Tests publish versions with publish().
 */
public final class SettingsApi {
    static final Map<String, String> ROUTES = Map.of(
            "api/version", "GET", "api/screenshot", "POST", "api/edit_info", "GET");
    private static final String JSON = "application/json; charset=utf-8";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    record Page(int status, String type, String body) {
    }

    /** A screenshot as received: who sent it, from which screen, the PNG's bytes. */
    public record Screenshot(String email, String screen, byte[] png) {
    }

    private final AppServer server;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<Screenshot> screenshots = new ArrayList<>();
    private String version = "1.11.77.1";
    private String type = "normal";
    private String fileName = "talvovan-1.11.77.1.apk";
    private boolean announceSize = true;
    private long versionTime = 1748536831L;

    SettingsApi(AppServer server) {
        this.server = server;
        files.put(fileName, apk(fileName));
    }

    /** A small file in the APK's (zip) format that names the version. */
    private static byte[] apk(String name) {
        byte[] head = {'P', 'K', 3, 4};
        byte[] body = ("talvovan " + name + "\n").repeat(200).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    // ---- seeding and inspection -----------------------------------------------------------

    /**
     * Publishes a version (its type "normal" or e.g. "critical") with its APK under fileName;
     * announceSize false leaves file_size 0 and serves the file without a length.
     */
    public synchronized void publish(String version, String type, String fileName, boolean announceSize) {
        this.version = version;
        this.type = type;
        this.fileName = fileName;
        this.announceSize = announceSize;
        this.versionTime = System.currentTimeMillis() / 1000;
        files.put(fileName, apk(fileName));
    }

    /** The APK served under name, null when there is none. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Takes the file away: its download fails. */
    public synchronized void removeFile(String name) {
        files.remove(name);
    }

    public synchronized List<Screenshot> screenshots() {
        return new ArrayList<>(screenshots);
    }

    // ---- HTTP -----------------------------------------------------------------------------

    synchronized Page route(String path, Map<String, String> query, Map<String, String> form) throws JSONException {
        switch (path) {
            case "api/version": return version(query);
            case "api/screenshot": return screenshot(form);
            default: return editInfo(query);
        }
    }

    private static Page json(int status, JSONObject body) {
        return new Page(status, JSON, body.toString());
    }

    private static String get(Map<String, String> map, String name) {
        String value = map.get(name);
        return value == null ? "" : value.trim();
    }

    /** GET api/version?platform=android&token= : the published version, for a signed-in user. */
    private Page version(Map<String, String> q) throws JSONException {
        if (!"android".equals(get(q, "platform")))
            return json(200, new JSONObject().put("status", false).put("error", "unknown platform"));
        if (server.emailForToken(get(q, "token")) == null)
            return json(200, new JSONObject().put("status", false).put("error", "unknown token"));
        byte[] apk = files.get(fileName);
        return json(200, new JSONObject().put("status", true).put("type", type).put("version", version)
                .put("file_url", server.baseUrl() + "files/" + fileName).put("file_name", fileName)
                .put("file_size", announceSize && apk != null ? apk.length : 0)
                .put("version_time", versionTime));
    }

    /** POST api/screenshot with token, screen, image (a PNG in base64): keeps it. */
    private Page screenshot(Map<String, String> form) throws JSONException {
        String email = server.emailForToken(get(form, "token"));
        if (email == null)
            return json(401, new JSONObject().put("result", "false").put("error", "unauthorized"));
        byte[] png;
        try {
            png = Base64.getDecoder().decode(get(form, "image"));
        } catch (IllegalArgumentException e) {
            png = new byte[0];
        }
        if (png.length < PNG.length || !java.util.Arrays.equals(java.util.Arrays.copyOf(png, PNG.length), PNG))
            return json(400, new JSONObject().put("result", "false").put("error", "not a PNG"));
        screenshots.add(new Screenshot(email, get(form, "screen"), png));
        return json(200, new JSONObject().put("result", "true"));
    }

    /**
     * GET api/edit_info?kind=&id=&token= : where the signed-in user edits the settings of the
     * element; the user's own (kind 2, a user, and their id) are the settings page.
     */
    private Page editInfo(Map<String, String> q) throws JSONException {
        String token = get(q, "token");
        Integer userId = server.userIdForToken(token);
        if (userId == null)
            return json(401, new JSONObject().put("result", "false").put("error", "unauthorized"));
        if (!"2".equals(get(q, "kind")) || !String.valueOf(userId).equals(get(q, "id")))
            return json(200, new JSONObject().put("result", "false").put("error", "no settings"));
        return json(200, new JSONObject().put("result", "true")
                .put("settings_href", "web/settings?auth_token=" + java.net.URLEncoder.encode(token, java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** GET files/NAME: the APK's bytes, with their length unless the version hides its size. */
    void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/+files/", "");
        byte[] body;
        boolean withLength;
        synchronized (this) {
            body = files.get(name);
            withLength = announceSize || !name.equals(fileName);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, withLength ? body.length : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
