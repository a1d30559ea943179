/*
 * A stand-in for the app's server, not the real server. The tests and the start command start it
 * in-process on 127.0.0.1 and a free port. It keeps everything in memory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The app's server stand-in: e-mail check, geography pages, registration, sign-in, sync and
 * reports, over users, contact groups, contacts, channels and services held in memory. Tests seed
 * data through the public methods; every method is thread-safe.
 */
public final class AppServer {

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern PHONE_PART = Pattern.compile("^[0-9+()\\- ]*$");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    /** The path of each endpoint and its method. */
    private static final Map<String, String> ROUTES = Map.of(
            "api/email_check", "GET", "api/regions", "GET", "api/subregions", "GET",
            "api/cities", "GET", "api/register", "POST", "api/login", "POST",
            "api/sync", "GET", "api/report", "POST", "api/notifications", "GET");

    /** A registered user; profile holds the registration fields by name (without "reg[...]"). */
    private static final class User {
        final int id;
        final String email;
        final String password;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Map<Integer, Integer> contacts = new LinkedHashMap<>(); // contact user id -> group id
        final Set<Integer> services = new LinkedHashSet<>();
        boolean signedIn;

        User(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }

        String field(String name) {
            return profile.getOrDefault(name, "");
        }
    }

    private record Group(int id, int userId, String name) {
    }

    private record Channel(int id, String name, int ownerId, Set<Integer> members) {
    }

    private record Service(int id, String name, String startUrl, String description) {
    }

    private record Reply(int status, String type, String body) {
    }

    private final Geography geography = Geography.load();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private final Map<Integer, Service> services = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final List<String> reportLogs = new ArrayList<>();
    private int nextUserId = 1;
    private int nextGroupId = 1;
    private int nextChannelId = 1;
    private int nextServiceId = 1;

    private HttpServer http;
    private ExecutorService executor;

    private AppServer() {
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static AppServer start() {
        AppServer server = new AppServer();
        try {
            server.http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind the stand-in server", e);
        }
        server.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.createContext("/files/", server.settings::serveFile);
        server.community = CommunityApi.register(server, server.http);
        server.http.start();
        return server;
    }

    /** The server's address with a trailing slash, e.g. "http://127.0.0.1:40123/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Stops serving at once. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- seeding and inspection -----------------------------------------------------------

    /** Registers a user (as if through api/register) and returns the new id. */
    public synchronized int addUser(String email, String password, String name, String familia) {
        if (findUser(email) != null)
            throw new IllegalArgumentException("e-mail already registered: " + email);
        User user = new User(nextUserId++, email.trim(), password);
        user.profile.put("name", name);
        user.profile.put("familia", familia);
        users.put(user.id, user);
        return user.id;
    }

    /** Adds a contact group of the user and returns its id. */
    public synchronized int addGroup(int userId, String name) {
        requireUser(userId);
        Group group = new Group(nextGroupId++, userId, name);
        groups.put(group.id(), group);
        return group.id();
    }

    /** Puts contactUserId in userId's contacts, in groupId (0 for none; else one of userId's groups). */
    public synchronized void addContact(int userId, int contactUserId, int groupId) {
        User user = requireUser(userId);
        requireUser(contactUserId);
        if (groupId != 0 && (!groups.containsKey(groupId) || groups.get(groupId).userId() != userId))
            throw new IllegalArgumentException("no group " + groupId + " of user " + userId);
        user.contacts.put(contactUserId, groupId);
    }

    /** Creates a channel; its owner is its first member. Returns the channel id. */
    public synchronized int addChannel(String name, int ownerUserId) {
        requireUser(ownerUserId);
        Channel channel = new Channel(nextChannelId++, name, ownerUserId, new LinkedHashSet<>());
        channel.members().add(ownerUserId);
        channels.put(channel.id(), channel);
        return channel.id();
    }

    /** Makes the user a member of the channel. */
    public synchronized void joinChannel(int channelId, int userId) {
        requireUser(userId);
        Channel channel = channels.get(channelId);
        if (channel == null)
            throw new IllegalArgumentException("no channel " + channelId);
        channel.members().add(userId);
    }

    /** Adds a service to the catalogue and returns its id. */
    public synchronized int addService(String name, String startUrl, String description) {
        Service service = new Service(nextServiceId++, name, startUrl, description);
        services.put(service.id(), service);
        return service.id();
    }

    /** Adds a catalogue service to the user's own services. */
    public synchronized void addUserService(int userId, int serviceId) {
        User user = requireUser(userId);
        if (!services.containsKey(serviceId))
            throw new IllegalArgumentException("no service " + serviceId);
        user.services.add(serviceId);
    }

    /** The messages received by api/report, in order. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    private User requireUser(int id) {
        User user = users.get(id);
        if (user == null)
            throw new IllegalArgumentException("no user " + id);
        return user;
    }

    private User findUser(String email) {
        String wanted = email.trim().toLowerCase(Locale.ROOT);
        for (User user : users.values())
            if (user.email.toLowerCase(Locale.ROOT).equals(wanted))
                return user;
        return null;
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = method.equals("POST")
                    ? parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : Map.of();
            String allowed = ROUTES.getOrDefault(path, WebApi.ROUTES.get(path));
            if (allowed == null)
                allowed = ServicesApi.ROUTES.get(path);
            if (allowed == null)
                allowed = ForumsApi.ROUTES.get(path);
            if (allowed == null)
                allowed = SettingsApi.ROUTES.get(path);
            if (allowed == null)
                allowed = NotesApi.ROUTES.get(path);
            if (allowed == null)
                allowed = SearchApi.ROUTES.get(path);
            if (allowed == null)
                allowed = MarksApi.ROUTES.get(path);
            if (allowed == null)
                allowed = UserApi.ROUTES.get(path);
            if (allowed == null)
                allowed = ContactsApi.ROUTES.get(path);
            if (allowed == null)
                allowed = ElementApi.ROUTES.get(path);
            if (allowed == null)
                allowed = ChatApi.ROUTES.get(path);
            if (allowed == null) {
                reply = json(404, new JSONObject().put("error", "not found"));
            } else if (!allowed.equals(method)) {
                exchange.getResponseHeaders().set("Allow", allowed);
                reply = json(405, new JSONObject().put("error", "method not allowed"));
            } else {
                synchronized (this) {
                    reply = route(path, query, form);
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, JSON, "{\"error\":\"internal error\"}");
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(String path, Map<String, String> query, Map<String, String> form)
            throws JSONException {
        if (WebApi.ROUTES.containsKey(path)) {
            WebApi.Page page = web.route(path, query, form);
            return new Reply(page.status(), page.type(), page.body());
        }
        if (SettingsApi.ROUTES.containsKey(path)) {
            SettingsApi.Page page = settings.route(path, query, form);
            return new Reply(page.status(), page.type(), page.body());
        }
        if (ElementApi.ROUTES.containsKey(path)) {
            Answer a = element.route(path, query, form);
            return new Reply(a.status(), a.type(), a.body());
        }
        if (ContactsApi.ROUTES.containsKey(path)) {
            Answer a = contacts.route(path, query, form);
            return new Reply(a.status(), a.type(), a.body());
        }
        if (UserApi.ROUTES.containsKey(path)) {
            Answer a = userApi.route(path, query, form);
            return new Reply(a.status(), a.type(), a.body());
        }
        if (ChatApi.ROUTES.containsKey(path)) {
            Answer a = chat.route(path, query, form);
            return new Reply(a.status(), a.type(), a.body());
        }
        if (MarksApi.ROUTES.containsKey(path)) {
            Answer a = marks.route(path, query, form);
            return new Reply(a.status(), a.type(), a.body());
        }
        if (NotesApi.ROUTES.containsKey(path)) {
            Answer a = notes.route(path, query, form);
            return new Reply(a.status(), a.type(), a.body());
        }
        switch (path) {
            case "api/email_check": return emailCheck(query);
            case "api/regions": return regions(query);
            case "api/subregions": return subregions(query);
            case "api/cities": return cities(query);
            case "api/register": return register(query, form);
            case "api/login": return login(form);
            case "api/sync": return sync(query);
            case "api/services/catalog": case "api/services/add": case "api/services/remove":
            case "api/services/read": {
                JSONObject answer = services().route(path, query, form);
                return answer == null ? json(401, new JSONObject().put("error", "unauthorized")) : json(200, answer);
            }
            case "api/notifications": {
                JSONObject answer = reminders.notifications(RemindersApi.userOf(tokens, query.get("token")));
                return answer == null ? json(401, new JSONObject().put("error", "unauthorized")) : json(200, answer);
            }
            case "api/forums/entry": case "api/forums/position": case "api/forums/search": case "api/forums/read":
            case "api/forums/messages": case "api/forums/message": case "api/forums/save": case "api/forums/history":
            case "api/forums/status": case "api/forums/new_channel": {
                Answer a = forums.route(path, query, form);
                return new Reply(a.status(), a.type(), a.body());
            }
            case "api/search": {
                Answer a = search.route(query);
                return new Reply(a.status(), a.type(), a.body());
            }
            default: return report(form);
        }
    }

    /** Parses "a=1&b=2" (names and values URL-decoded; names like reg[email] may come raw). */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(name), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' is kept as is
        }
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, JSON, body.toString());
    }

    private static String param(Map<String, String> map, String name) {
        String value = map.get(name);
        return value == null ? "" : value.trim();
    }

    /** The integer value of a parameter; 0 when missing, -1 when not a number. */
    private static int intParam(Map<String, String> map, String name) {
        String value = param(map, name);
        if (value.isEmpty())
            return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- endpoints ------------------------------------------------------------------------

    /** GET api/email_check?email=&token=&time= : is this e-mail registered. */
    private Reply emailCheck(Map<String, String> q) throws JSONException {
        if (param(q, "token").isEmpty() || param(q, "time").isEmpty())
            return json(200, new JSONObject().put("error", "bad token"));
        String email = param(q, "email");
        if (!EMAIL.matcher(email).matches())
            return json(200, new JSONObject().put("error", "wrong email"));
        JSONObject answer = new JSONObject().put("error", "");
        User user = findUser(email);
        if (user != null) {
            answer.put("user", new JSONObject().put("id", user.id).put("email", user.email)
                    .put("name", user.field("name")));
            if (user.signedIn)
                answer.put("site_online", "mobile");
        }
        return json(200, answer);
    }

    /** GET api/regions?country= : the country's regions as a select page. */
    private Reply regions(Map<String, String> q) {
        Geography.Country country = geography.country(intParam(q, "country"));
        if (country == null)
            return notFoundPage();
        List<Geography.Place> items = new ArrayList<>();
        for (Geography.Region r : country.regions())
            items.add(new Geography.Place(r.id(), r.name()));
        return selectPage("region", "-- выберите регион --", items);
    }

    /**
     * GET api/subregions?region= : the region's parts; for a region without parts (outside
     * Russia) its cities instead.
     */
    private Reply subregions(Map<String, String> q) {
        Geography.Region region = geography.region(intParam(q, "region"));
        if (region == null)
            return notFoundPage();
        if (region.parts().isEmpty())
            return selectPage("sity", "-- выберите город --", region.cities());
        List<Geography.Place> items = new ArrayList<>();
        for (Geography.Part p : region.parts())
            items.add(new Geography.Place(p.id(), p.name()));
        return selectPage("region_part", "-- выберите район --", items);
    }

    /** GET api/cities?region=&region_part= : the cities of that region part (0: of the region). */
    private Reply cities(Map<String, String> q) {
        List<Geography.Place> cities = geography.cities(intParam(q, "region"), intParam(q, "region_part"));
        if (cities == null)
            return notFoundPage();
        return selectPage("sity", "-- выберите город --", cities);
    }

    private static Reply selectPage(String name, String placeholder, List<Geography.Place> items) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>" + name + "</title></head><body>\n<select name=\"" + name + "\">\n"
                + "<option value=\"0\">" + escape(placeholder) + "</option>\n");
        for (Geography.Place p : items)
            sb.append("<option value=\"").append(p.id()).append("\">").append(escape(p.name()))
                    .append("</option>\n");
        sb.append("</select>\n</body></html>\n");
        return new Reply(200, HTML, sb.toString());
    }

    private static Reply notFoundPage() {
        return new Reply(404, HTML, "<!DOCTYPE html>\n<html><body><p>Не найдено</p></body></html>\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** POST api/register?time=&key=&area= with reg[...] fields: validates and stores a user. */
    private Reply register(Map<String, String> q, Map<String, String> form) throws JSONException {
        if (param(q, "time").isEmpty() || param(q, "key").isEmpty())
            return json(403, new JSONObject().put("error", "forbidden"));
        Map<String, String> reg = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : form.entrySet())
            if (e.getKey().startsWith("reg[") && e.getKey().endsWith("]"))
                reg.put(e.getKey().substring(4, e.getKey().length() - 1), e.getValue());

        JSONObject errors = new JSONObject();
        String email = param(reg, "email");
        if (email.isEmpty())
            errors.put("email", "Введите e-mail");
        else if (!EMAIL.matcher(email).matches())
            errors.put("email", "Неверный e-mail");
        else if (findUser(email) != null)
            errors.put("email", "Этот e-mail уже зарегистрирован");
        String password = reg.getOrDefault("password", "");
        if (!password.matches("[A-Za-z0-9_-]{8,20}"))
            errors.put("password", "Пароль: от 8 до 20 латинских букв, цифр, знаков _ и -");
        if (!password.equals(reg.getOrDefault("password2", "")))
            errors.put("password2", "Пароли не совпадают");
        if (param(reg, "name").isEmpty())
            errors.put("name", "Введите имя");
        if (param(reg, "familia").isEmpty())
            errors.put("familia", "Введите фамилию");
        checkPlace(reg, errors);
        checkBirthday(reg, errors);
        String sex = param(reg, "sex");
        if (!sex.isEmpty() && !sex.equals("M") && !sex.equals("F"))
            errors.put("sex", "Неверно указан пол");
        for (String field : new String[] {"mobile_phone_country", "mobile_phone_sity",
                "mobile_phone_phone", "work_phone_country", "work_phone_sity", "work_phone_phone",
                "work_phone_additional"})
            if (!PHONE_PART.matcher(param(reg, field)).matches())
                errors.put(field, "Номер телефона может содержать только цифры");
        if (errors.length() > 0)
            return json(200, new JSONObject().put("result", "false").put("errors", errors));

        User user = new User(nextUserId++, email, password);
        for (Map.Entry<String, String> e : reg.entrySet())
            if (!e.getKey().startsWith("password"))
                user.profile.put(e.getKey(), e.getValue().trim());
        users.put(user.id, user);
        // The user's first channel, with a message that has a mark on it (the app marks no message itself).
        int channel = addChannel("Добро пожаловать", user.id);
        marks.addMessageMark(user.id, channel, forums.post(channel, user.id, "", "Добро пожаловать! У этого сообщения есть пометка.",
                false, now()), "Первая пометка", 0);
        reminders.addNotification(user.id, "Каналы", 1, channel, "Добро пожаловать", "Новое сообщение с пометкой"); // 1: a channel
        if (onRegistered != null)
            onRegistered.accept(user.id);
        return json(200, new JSONObject().put("result", "true").put("user_id", user.id));
    }

    /** Country, region, region part and city: required as far as the table has entries, and consistent. */
    private void checkPlace(Map<String, String> reg, JSONObject errors) throws JSONException {
        int countryId = intParam(reg, "country");
        if (countryId <= 0) {
            errors.put("country", "Выберите страну");
            return;
        }
        Geography.Country country = geography.country(countryId);
        if (country == null || country.regions().isEmpty())
            return; // a country the table does not detail: nothing more to check
        int regionId = intParam(reg, "region");
        Geography.Region region = geography.region(regionId);
        if (regionId <= 0) {
            errors.put("region", "Выберите регион");
            return;
        }
        if (region == null || region.countryId() != countryId) {
            errors.put("region", "Неверный регион");
            return;
        }
        int partId = intParam(reg, "region_part");
        if (!region.parts().isEmpty()) {
            if (partId <= 0) {
                errors.put("region_part", "Выберите район");
                return;
            }
            if (geography.part(regionId, partId) == null) {
                errors.put("region_part", "Неверный район");
                return;
            }
        } else if (partId != 0) {
            errors.put("region_part", "Неверный район");
            return;
        }
        List<Geography.Place> cities = geography.cities(regionId, partId);
        if (cities == null || cities.isEmpty())
            return;
        int cityId = intParam(reg, "sity");
        if (cityId <= 0)
            errors.put("sity", "Выберите город");
        else if (cities.stream().noneMatch(c -> c.id() == cityId))
            errors.put("sity", "Неверный город");
    }

    /** birth_day/month/year: all absent (or 0), or together a real past date. */
    private static void checkBirthday(Map<String, String> reg, JSONObject errors) throws JSONException {
        int day = intParam(reg, "birth_day");
        int month = intParam(reg, "birth_month");
        int year = intParam(reg, "birth_year");
        if (day == 0 && month == 0 && year == 0)
            return;
        try {
            LocalDate date = LocalDate.of(year, month, day);
            if (year >= 1900 && !date.isAfter(LocalDate.now()))
                return;
        } catch (DateTimeException e) {
            // falls through to the error
        }
        errors.put("birthday", "Неверная дата рождения");
    }

    /** POST api/login with email, password: a new token for the user. */
    private Reply login(Map<String, String> form) throws JSONException {
        User user = findUser(param(form, "email"));
        if (user == null || !user.password.equals(form.getOrDefault("password", "")))
            return json(200, new JSONObject().put("result", "false")
                    .put("error", "Неверный e-mail или пароль"));
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b));
        tokens.put(token.toString(), user.id);
        user.signedIn = true;
        return json(200, new JSONObject().put("result", "true").put("token", token.toString())
                .put("user_id", user.id).put("server_time", now()));
    }

    /** GET api/sync?token= : the signed-in user's profile, groups, contacts, channels, services. */
    private Reply sync(Map<String, String> q) throws JSONException {
        Integer userId = tokens.get(param(q, "token"));
        if (userId == null)
            return json(401, new JSONObject().put("error", "unauthorized"));
        User user = users.get(userId);
        JSONObject profile = new JSONObject().put("id", user.id).put("email", user.email)
                .put("name", user.field("name")).put("familia", user.field("familia"))
                .put("otchestvo", user.field("otchestvo")).put("sex", user.field("sex"))
                .put("country", Math.max(0, intParam(user.profile, "country")))
                .put("region", Math.max(0, intParam(user.profile, "region")))
                .put("region_part", Math.max(0, intParam(user.profile, "region_part")))
                .put("sity", Math.max(0, intParam(user.profile, "sity")))
                .put("status", "");
        JSONArray groupList = new JSONArray();
        for (Group g : groups.values())
            if (g.userId() == user.id)
                groupList.put(contacts.decorateGroup(g.id(), new JSONObject().put("id", g.id()).put("name", g.name())));
        JSONArray contactList = new JSONArray();
        for (Map.Entry<Integer, Integer> c : user.contacts.entrySet()) {
            User other = users.get(c.getKey());
            contactList.put(contacts.decorateContact(other.id, new JSONObject().put("id", other.id)
                    .put("name", (other.field("name") + " " + other.field("familia")).trim())
                    .put("email", other.email).put("group_id", c.getValue())
                    .put("online", tokens.containsValue(other.id))));
        }
        JSONArray channelList = new JSONArray();
        for (Channel ch : channels.values())
            if (ch.members().contains(user.id) || forums.isSubscribed(ch.id(), user.id)) {
                JSONObject json = new JSONObject().put("id", ch.id()).put("name", ch.name())
                        .put("owner_id", ch.ownerId()).put("members", ch.members().size())
                        .put("joined", ch.members().contains(user.id));
                forums.decorate(ch.id(), user.id, json);
                channelList.put(json);
            }
        JSONArray serviceList = new JSONArray();
        for (int id : user.services) {
            Service s = services.get(id);
            serviceList.put(services().describe(user.id, s.id()));
        }
        return json(200, new JSONObject().put("server_time", now()).put("user", profile)
                .put("groups", groupList).put("contacts", contactList)
                .put("channels", channelList).put("services", serviceList));
    }

    /** POST api/report with message, log: keeps the report. */
    private Reply report(Map<String, String> form) throws JSONException {
        String message = form.getOrDefault("message", "");
        if (message.trim().isEmpty())
            return json(400, new JSONObject().put("result", "false"));
        reports.add(message);
        reportLogs.add(form.getOrDefault("log", ""));
        return json(200, new JSONObject().put("result", "true"));
    }

    // ---- for ServicesApi --------------------------------------------------------------------

    private ServicesApi servicesApi;

    /** The services endpoints and their data (priorities, parent names, forums, unread counts). */
    public synchronized ServicesApi services() {
        if (servicesApi == null)
            servicesApi = new ServicesApi(this);
        return servicesApi;
    }

    /** Sets a catalogue service's priority (higher first in the user's list). */
    public synchronized void setServicePriority(int serviceId, int priority) {
        services().setPriority(serviceId, priority);
    }

    /** Gives a catalogue service a forum, with count unread items for the user. */
    public synchronized void setServiceForum(int userId, int serviceId, int count) {
        services().setForum(serviceId, true);
        services().setUnread(userId, serviceId, count);
    }

    /** The unread items of the service's forum for the user. */
    public synchronized int serviceUnread(int userId, int serviceId) {
        return services().unread(userId, serviceId);
    }

    /** The user's own services (ids), live. */
    synchronized Set<Integer> userServices(int userId) {
        return requireUser(userId).services;
    }

    /** The user's own services, a copy, in the order added. */
    public synchronized List<Integer> userServiceIds(int userId) {
        return new ArrayList<>(requireUser(userId).services);
    }

    synchronized Set<Integer> catalogueIds() {
        return services.keySet();
    }

    synchronized JSONObject serviceJson(int id) throws JSONException {
        Service s = services.get(id);
        return new JSONObject().put("id", s.id()).put("name", s.name())
                .put("start_url", s.startUrl()).put("description", s.description());
    }

    synchronized Integer userOfToken(String token) {
        return tokens.get(token);
    }

    /** Fills the catalogue with the services the start command offers (ServicesApi.CATALOGUE). */
    public synchronized void addStandardCatalogue() {
        for (String[] s : ServicesApi.CATALOGUE) {
            int id = addService(s[0], s[1], s[2]);
            services().setParentName(id, s[3]);
        }
    }

    /** What the world gives each user registered after it is made (addStandardWorld), or null. */
    private java.util.function.IntConsumer onRegistered;

    /**
     * The world the start command offers a new user: other users (password secret777) with a contact
     * group, and channels with a few posts (the second one a community, which a new user may join),
     * one with a web address and one with a "webdav://" link to a file it puts in the store; each
     * user registered later follows the news, has Oleg as a contact and notifications about both,
     * and the server offers a newer version of the app.
     */
    public synchronized void addStandardWorld(WebDavServer store) throws IOException {
        int oleg = addUser("oleg@example.ru", "secret777", "Олег", "Кузнецов");
        int anna = addUser("anna@example.ru", "secret777", "Анна", "Сидорова");
        int maria = addUser("maria@example.ru", "secret777", "Мария", "Смирнова");
        int colleagues = addGroup(oleg, "Коллеги");
        addContact(oleg, anna, colleagues);
        addContact(oleg, maria, colleagues);
        addContact(anna, oleg, 0);
        java.io.File file = new java.io.File(store.dir, "docs/rules.txt");
        file.getParentFile().mkdirs();
        java.nio.file.Files.writeString(file.toPath(), "Регламент: отчёт по пятницам.");
        long time = now() - 7200;
        int news = addChannel("Новости компании", oleg);
        joinChannel(news, anna);
        forums.post(news, oleg, "Добро пожаловать", "Здесь новости нашей компании.", false, time);
        forums.post(news, anna, "Сайт", "Подробности на сайте https://example.org/news", false, time + 600);
        int docs = addChannel("Документы", anna);
        joinChannel(docs, maria);
        forums.setType(docs, 4); // a community: a new user may join it and write
        forums.post(docs, anna, "Регламент", "Регламент в хранилище: webdav://127.0.0.1:" + store.port
                + "/docs/rules.txt#setting=0", false, time + 1200);
        forums.post(docs, maria, "", "Спасибо, прочитала.", false, time + 1800);
        // Each user registered later reads the news, has Oleg as a contact and is told of both (kinds: 1 a channel, 2 a user).
        onRegistered = id -> {
            forums.subscribe(news, id);
            addContact(id, oleg, 0);
            reminders.addNotification(id, "Каналы", 1, news, "Новости компании", "Анна Сидорова: подробности на сайте");
            reminders.addNotification(id, "Важные", 2, oleg, "Олег Кузнецов", "Прочитайте регламент в сообществе «Документы»");
        };
        // A newer version of the app than this one (UpdateChecker's 1.11.77.1), with its file.
        settings().publish("1.11.78.0", "normal", "talvovan-1.11.78.0.apk", true);
    }

    // ---- for the web pages (WebApi) ------------------------------------------------------

    final WebApi web = new WebApi(this);

    /** The e-mail of the user signed in with token, null for an unknown token. */
    String emailForToken(String token) {
        Integer id = tokens.get(token);
        return id == null ? null : users.get(id).email;
    }

    boolean isRegistered(String email) {
        return findUser(email) != null;
    }

    /** The name of service id, null when the catalogue has none. */
    String serviceName(int id) {
        Service service = services.get(id);
        return service == null ? null : service.name();
    }

    /** The user's profile fields by name, null for an unknown token. */
    Map<String, String> profileForToken(String token) {
        Integer id = tokens.get(token);
        return id == null ? null : new LinkedHashMap<>(users.get(id).profile);
    }

    /** The reminders area: the users' important notifications. */
    public final RemindersApi reminders = new RemindersApi(this);

    public synchronized boolean hasUser(int userId) {
        return users.containsKey(userId);
    }

    // ---- community and home page (CommunityApi) ----

    /** The community, material and home page endpoints and their data. */
    public CommunityApi community;

    synchronized Integer userIdForToken(String token) {
        return tokens.get(token);
    }

    /** The user named by e-mail or by numeric id, or null. */
    synchronized Integer userIdByLogin(String login) {
        User user = findUser(login);
        if (user != null)
            return user.id;
        try {
            int id = Integer.parseInt(login.trim());
            return users.containsKey(id) ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized boolean isChannelMember(int channelId, int userId) {
        Channel channel = channels.get(channelId);
        return channel != null && channel.members().contains(userId);
    }

    synchronized boolean isChannelOwner(int channelId, int userId) {
        Channel channel = channels.get(channelId);
        return channel != null && channel.ownerId() == userId;
    }

    /** The start address of one of the user's own services, null when it is not theirs. */
    synchronized String userServiceStartUrl(int userId, int serviceId) {
        User user = users.get(userId);
        return user != null && user.services.contains(serviceId) ? services.get(serviceId).startUrl() : null;
    }

    // ---- forums (ForumsApi) ----------------------------------------------------------------

    private final ForumsApi forums = new ForumsApi(this);

    /** The forums' data: channel types, messages, subscriptions. */
    public ForumsApi forums() {
        return forums;
    }

    /** An answer of ForumsApi: status, content type and body. */
    record Answer(int status, String type, String body) {
        static Answer json(int status, JSONObject body) {
            return new Answer(status, JSON, body.toString());
        }

        static Answer html(String body) {
            return new Answer(200, HTML, body);
        }
    }

    synchronized Integer userIdOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    synchronized String userName(int userId) {
        User user = users.get(userId);
        return user == null ? "" : (user.field("name") + " " + user.field("familia")).trim();
    }

    synchronized List<Integer> channelIds() {
        return new ArrayList<>(channels.keySet());
    }

    synchronized boolean channelExists(int channelId) {
        return channels.containsKey(channelId);
    }

    synchronized String channelName(int channelId) {
        return channels.get(channelId).name();
    }

    synchronized int channelOwner(int channelId) {
        return channels.get(channelId).ownerId();
    }

    /** The channel's members (the set itself). */
    synchronized Set<Integer> channelMembers(int channelId) {
        return channels.get(channelId).members();
    }

    /** A parameter as a number; 0 when missing, -1 when not a number. */
    static int intOf(String value) {
        if (value == null || value.trim().isEmpty())
            return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- for the settings, version and tech-info calls (SettingsApi) --------------------------

    final SettingsApi settings = new SettingsApi(this);

    public SettingsApi settings() {
        return settings;
    }

    // ---- notes (NotesApi) ---------------------------------------------------------------------

    final NotesApi notes = new NotesApi(this);

    public NotesApi notes() {
        return notes;
    }

    // ---- global search (SearchApi) ------------------------------------------------------------

    public final SearchApi search = new SearchApi(this);

    synchronized List<Integer> userIds() {
        return new ArrayList<>(users.keySet());
    }

    // ---- marks (MarksApi) ---------------------------------------------------------------------

    final MarksApi marks = new MarksApi(this);

    public MarksApi marks() {
        return marks;
    }

    // ---- the element screen (ElementApi) ------------------------------------------------------

    public final ElementApi element = new ElementApi(this);

    /** The name of userId's own contact group groupId, null when it is not theirs. */
    synchronized String groupName(int userId, int groupId) {
        Group g = groups.get(groupId);
        return g == null || g.userId() != userId ? null : g.name();
    }

    /** How many of userId's contacts are in their group groupId. */
    synchronized int groupSize(int userId, int groupId) {
        User user = users.get(userId);
        int n = 0;
        if (user != null)
            for (int g : user.contacts.values())
                if (g == groupId)
                    n++;
        return n;
    }

    // ---- the other user's screen (UserApi) -----------------------------------------------------

    /** Contacts, complaints and blacklists. */
    public final UserApi userApi = new UserApi(this);

    /** userId's contacts (contact user id -> group id): the map itself. */
    synchronized Map<Integer, Integer> contactsOf(int userId) {
        return users.get(userId).contacts;
    }

    /** The ids of userId's contact groups. */
    synchronized List<Integer> groupIds(int userId) {
        List<Integer> ids = new ArrayList<>();
        for (Group g : groups.values())
            if (g.userId() == userId)
                ids.add(g.id());
        return ids;
    }

    // ---- conversations between users (ChatApi) ------------------------------------------------

    public final ChatApi chat = new ChatApi(this);

    // ---- the contacts tab (ContactsApi) ---------------------------------------------------------

    /** Contact groups' order, names and deletion; the users' catalogue. */
    public final ContactsApi contacts = new ContactsApi(this);

    synchronized void renameGroup(int groupId, String name) {
        Group g = groups.get(groupId);
        groups.put(groupId, new Group(g.id(), g.userId(), name));
    }

    synchronized void removeGroup(int groupId) {
        groups.remove(groupId);
    }

    /** Puts the groups in this order (one user's groups: the others keep theirs). */
    synchronized void reorderGroups(List<Integer> order) {
        for (int id : order)
            groups.put(id, groups.remove(id));
    }

    synchronized String userEmail(int userId) {
        User user = users.get(userId);
        return user == null ? "" : user.email;
    }

    synchronized String userField(int userId, String field) {
        User user = users.get(userId);
        return user == null ? "" : user.field(field);
    }

    /** Signed in now (holds a token). */
    synchronized boolean isOnline(int userId) {
        return tokens.containsValue(userId);
    }
}
