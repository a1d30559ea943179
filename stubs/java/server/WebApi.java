package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the server's web pages, not the real ones: a service's start page, the settings
 * page and the web registration page. The registration page's form is sent by its script to
 * web/register_send, whose JSON reply ({"error_code", "error_text", "data": {"email", "pwd"}}) the
 * script hands to the app through TalvovanApp.postMessage (app.element.AppUrlController).
 */
final class WebApi {
    static final Map<String, String> ROUTES = Map.of(
            "web/service", "GET", "web/settings", "GET",
            "web/register", "GET", "web/register_send", "POST");
    private static final String HTML = "text/html; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    record Page(int status, String type, String body) {
    }

    private final AppServer server;

    WebApi(AppServer server) {
        this.server = server;
    }

    Page route(String path, Map<String, String> query, Map<String, String> form) throws JSONException {
        switch (path) {
            case "web/service": return service(query);
            case "web/settings": return settings(query);
            case "web/register": return page("Регистрация", REGISTER_FORM);
            default: return registerSend(form);
        }
    }

    private static String get(Map<String, String> map, String name) {
        String value = map.get(name);
        return value == null ? "" : value.trim();
    }

    private static Page page(String title, String body) {
        return new Page(200, HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + escape(title) + "</title></head><body>" + body + "</body></html>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** GET web/service?id=&auth_token= : the service's start page, naming the signed-in user. */
    private Page service(Map<String, String> q) {
        int id;
        try {
            id = Integer.parseInt(get(q, "id"));
        } catch (NumberFormatException e) {
            id = -1;
        }
        String name = server.serviceName(id);
        if (name == null)
            return new Page(404, HTML, "<html><body>Сервис не найден</body></html>");
        String email = server.emailForToken(get(q, "auth_token"));
        return page(name, "<h1>" + escape(name) + "</h1><p id=\"who\">"
                + (email == null ? "Вход не выполнен" : "Вы вошли как " + escape(email)) + "</p>");
    }

    /** GET web/settings?auth_token= : the signed-in user's profile; refused without a valid token. */
    private Page settings(Map<String, String> q) {
        Map<String, String> profile = server.profileForToken(get(q, "auth_token"));
        if (profile == null)
            return new Page(403, HTML, "<html><body>Нужен вход</body></html>");
        StringBuilder rows = new StringBuilder("<h1>Настройки</h1><dl>");
        for (Map.Entry<String, String> e : profile.entrySet())
            rows.append("<dt>").append(escape(e.getKey())).append("</dt><dd>").append(escape(e.getValue())).append("</dd>");
        return page("Настройки", rows.append("</dl>").toString());
    }

    /** POST web/register_send with email, password, password2, name: registers the user. */
    private Page registerSend(Map<String, String> form) throws JSONException {
        String email = get(form, "email");
        String password = form.getOrDefault("password", "");
        String name = get(form, "name");
        int code = 0;
        String text = "";
        if (!EMAIL.matcher(email).matches()) {
            code = 1;
            text = "Неверный адрес e-mail";
        } else if (server.isRegistered(email)) {
            code = 2;
            text = "Этот e-mail уже зарегистрирован";
        } else if (password.length() < 6) {
            code = 3;
            text = "Пароль короче 6 знаков";
        } else if (!password.equals(form.getOrDefault("password2", ""))) {
            code = 4;
            text = "Пароли не совпадают";
        } else if (name.isEmpty()) {
            code = 5;
            text = "Укажите имя";
        }
        JSONObject reply = new JSONObject().put("error_code", code).put("error_text", text);
        if (code == 0) {
            server.addUser(email, password, name, "");
            reply.put("data", new JSONObject().put("email", email).put("pwd", password));
        }
        return new Page(200, JSON, reply.toString());
    }

    private static final String REGISTER_FORM =
            "<form id=\"reg\"><input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
            + "<input name=\"password2\" type=\"password\"><input name=\"name\"><button>Зарегистрироваться</button></form>"
            + "<p id=\"error\"></p><script>"
            + "document.getElementById('reg').onsubmit=function(e){e.preventDefault();"
            + "fetch('register_send',{method:'POST',body:new URLSearchParams(new FormData(e.target))})"
            + ".then(function(r){return r.text();}).then(function(t){var j=JSON.parse(t);"
            + "document.getElementById('error').textContent=j.error_text;"
            + "if(window.TalvovanApp)TalvovanApp.postMessage(t);});};</script>";
}
