/*
 * A stand-in for the forums part of the app's server, not the real server: channel and community
 * messages (with quotes, attachments, pinned and important flags, edit history), subscriptions,
 * memberships, read marks and channel search, kept in memory beside AppServer's channels.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The forums' data and handlers; AppServer routes the "api/forums/..." paths here. */
public final class ForumsApi {
    /** The path of each endpoint and its method. */
    static final Map<String, String> ROUTES = Map.of(
            "api/forums/entry", "GET", "api/forums/position", "GET", "api/forums/search", "GET",
            "api/forums/read", "POST", "api/forums/messages", "GET", "api/forums/message", "GET",
            "api/forums/save", "POST", "api/forums/history", "GET", "api/forums/status", "POST",
            "api/forums/new_channel", "GET");

    /** One version of a message, as its history keeps it. */
    private record Version(long time, String editor, String subject, String text, boolean important) {
    }

    private static final class Message {
        final int num;
        final int channelId;
        final int authorId;
        final long time;
        String subject;
        String text;
        boolean important;
        boolean pinned;
        final int quoteNum;
        final List<String> attachments = new ArrayList<>();
        final List<Version> history = new ArrayList<>();

        Message(int num, int channelId, int authorId, long time, int quoteNum) {
            this.num = num;
            this.channelId = channelId;
            this.authorId = authorId;
            this.time = time;
            this.quoteNum = quoteNum;
        }
    }

    /** What the forums keep of a channel beyond AppServer's record. */
    private static final class Forum {
        int type = 1;
        boolean feedEnabled = true;
        final Set<Integer> subscribers = new LinkedHashSet<>();
        final Map<Integer, Integer> readUpTo = new HashMap<>();
    }

    private final AppServer server;
    private final Map<Integer, Forum> forums = new HashMap<>();
    private final Map<Integer, Message> messages = new HashMap<>();
    private final Map<Integer, List<String>> statusKeys = new HashMap<>();
    private int nextMessageNum = 1;
    /** The server's clock for new messages (s): never earlier than the last one. */
    private long clock = 0;

    ForumsApi(AppServer server) {
        this.server = server;
    }

    private Forum forum(int channelId) {
        return forums.computeIfAbsent(channelId, id -> new Forum());
    }

    private long tick() {
        clock = Math.max(clock, System.currentTimeMillis() / 1000);
        return clock;
    }

    // ---- seeding and inspection (the tests) ---------------------------------------------------

    /** Makes the channel a community (type 4) or a channel (type 1). */
    public void setType(int channelId, int type) {
        synchronized (server) {
            forum(channelId).type = type;
        }
    }

    public void setFeedEnabled(int channelId, boolean enabled) {
        synchronized (server) {
            forum(channelId).feedEnabled = enabled;
        }
    }

    public void subscribe(int channelId, int userId) {
        synchronized (server) {
            forum(channelId).subscribers.add(userId);
        }
    }

    public boolean isSubscribed(int channelId, int userId) {
        synchronized (server) {
            return forum(channelId).subscribers.contains(userId);
        }
    }

    /** Posts a message as userId at the given time (s); returns its number. */
    public int post(int channelId, int userId, String subject, String text, boolean important, long time) {
        synchronized (server) {
            clock = Math.max(clock, time);
            Message m = new Message(nextMessageNum++, channelId, userId, time, 0);
            m.subject = subject;
            m.text = text;
            m.important = important;
            m.history.add(new Version(time, server.userName(userId), subject, text, important));
            messages.put(m.num, m);
            return m.num;
        }
    }

    /** Posts userId's answer to message quoteNum; returns its number. */
    public int answer(int quoteNum, int userId, String text, long time) {
        synchronized (server) {
            clock = Math.max(clock, time);
            Message quoted = messages.get(quoteNum);
            Message m = new Message(nextMessageNum++, quoted.channelId, userId, time, quoteNum);
            m.subject = "";
            m.text = text;
            m.history.add(new Version(time, server.userName(userId), "", text, false));
            messages.put(m.num, m);
            return m.num;
        }
    }

    /** The number of versions message num has had. */
    public int versions(int num) {
        synchronized (server) {
            return messages.get(num).history.size();
        }
    }

    public void pin(int num, boolean pinned) {
        synchronized (server) {
            messages.get(num).pinned = pinned;
        }
    }

    public void attach(int num, String url) {
        synchronized (server) {
            messages.get(num).attachments.add(url);
        }
    }

    /** The channel's messages' texts, oldest first. */
    public List<String> texts(int channelId) {
        synchronized (server) {
            List<String> list = new ArrayList<>();
            for (Message m : ordered(channelId))
                list.add(m.text);
            return list;
        }
    }

    /** The channel's messages' texts by their numbers, oldest first. */
    Map<Integer, String> numberedTexts(int channelId) {
        synchronized (server) {
            Map<Integer, String> texts = new java.util.LinkedHashMap<>();
            for (Message m : ordered(channelId))
                texts.put(m.num, m.text);
            return texts;
        }
    }

    /** The channel's type: 1 a channel, 4 a community. */
    int typeOf(int channelId) {
        synchronized (server) {
            return forum(channelId).type;
        }
    }

    /** The channel's members. */
    public Set<Integer> members(int channelId) {
        synchronized (server) {
            return new LinkedHashSet<>(server.channelMembers(channelId));
        }
    }

    /** The keys last sent to api/forums/status by the user. */
    public List<String> statusKeys(int userId) {
        synchronized (server) {
            return statusKeys.getOrDefault(userId, List.of());
        }
    }

    // ---- sync ------------------------------------------------------------------------------

    /** Adds the forums' fields of a channel to its sync entry for userId. */
    void decorate(int channelId, int userId, JSONObject json) throws JSONException {
        Forum f = forum(channelId);
        int read = f.readUpTo.getOrDefault(userId, 0);
        int unread = 0;
        int important = 0;
        long last = 0;
        for (Message m : ordered(channelId)) {
            last = Math.max(last, m.time);
            if (m.num > read && m.authorId != userId) {
                unread++;
                if (m.important)
                    important++;
            }
        }
        json.put("type", f.type).put("subscribed", f.subscribers.contains(userId))
                .put("feed_enabled", f.feedEnabled ? "1" : "0")
                .put("unread", unread).put("important_unread", important).put("last_time", last);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    AppServer.Answer route(String path, Map<String, String> q, Map<String, String> form) throws JSONException {
        Integer userId = server.userIdOf(q.get("token"));
        if (userId == null)
            return AppServer.Answer.json(401, new JSONObject().put("error", "unauthorized"));
        switch (path) {
            case "api/forums/entry": return entry(userId, q);
            case "api/forums/position": return position(userId, q);
            case "api/forums/search": return search(userId, q);
            case "api/forums/read": return read(userId, q);
            case "api/forums/messages": return list(userId, q);
            case "api/forums/message": return one(userId, q);
            case "api/forums/save": return save(userId, form);
            case "api/forums/history": return history(userId, q);
            case "api/forums/status": return status(userId, form);
            default: return newChannel(userId, q);
        }
    }

    /** "type-id" -> the channel id, or -1 when no channel of that type has it. */
    private int channelOf(String key) {
        if (key == null)
            return -1;
        String[] parts = key.split("-");
        try {
            int type = Integer.parseInt(parts[0]);
            int id = Integer.parseInt(parts[1]);
            if (!server.channelExists(id) || forum(id).type != type)
                return -1;
            return id;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private boolean canRead(int channelId, int userId) {
        return server.channelMembers(channelId).contains(userId) || forum(channelId).subscribers.contains(userId);
    }

    private static AppServer.Answer ok(JSONObject body) {
        return AppServer.Answer.json(200, body);
    }

    private static AppServer.Answer refused(String error) throws JSONException {
        return ok(new JSONObject().put("status", false).put("error_text", error));
    }

    /** Join (join=1) or leave, and subscribe or unsubscribe, in one request. */
    private AppServer.Answer entry(int userId, Map<String, String> q) throws JSONException {
        int channelId = channelOf(q.get("element"));
        if (channelId < 0)
            return ok(new JSONObject().put("result", false).put("notice", "channel not found"));
        Forum f = forum(channelId);
        Set<Integer> members = server.channelMembers(channelId);
        boolean join = "1".equals(q.get("join"));
        boolean subscribe = "1".equals(q.get("subscribe"));
        boolean member = members.contains(userId);
        boolean subscribed = f.subscribers.contains(userId);
        String notice;
        if (join && !member) {
            members.add(userId);
            notice = "joined successfully";
        } else if (!join && member) {
            if (server.channelOwner(channelId) == userId)
                return ok(new JSONObject().put("result", false).put("notice", "access denied"));
            members.remove(userId);
            notice = "left successfully";
        } else if (subscribe != subscribed) {
            notice = subscribe ? "subscribed successfully" : "unsubscribed successfully";
        } else {
            return ok(new JSONObject().put("result", false).put("notice", member ? "already member" : "unsubscribed successfully"));
        }
        if (subscribe)
            f.subscribers.add(userId);
        else
            f.subscribers.remove(userId);
        return ok(new JSONObject().put("result", true).put("notice", notice));
    }

    /** The actions open to the user: join or leave. */
    private AppServer.Answer position(int userId, Map<String, String> q) throws JSONException {
        int channelId = channelOf(q.get("element"));
        JSONObject actions = new JSONObject();
        if (channelId >= 0) {
            if (server.channelMembers(channelId).contains(userId))
                actions.put("leave", "leave");
            else
                actions.put("join", "join");
        }
        return ok(new JSONObject().put("actions", actions));
    }

    /** Channels whose name holds q (all for an empty q) that the user has not added yet. */
    private AppServer.Answer search(int userId, Map<String, String> q) throws JSONException {
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JSONArray items = new JSONArray();
        for (int id : server.channelIds()) {
            String name = server.channelName(id);
            if (!name.toLowerCase(Locale.ROOT).contains(text) || canRead(id, userId))
                continue;
            items.put(new JSONObject().put("id", id).put("type", forum(id).type).put("name", name)
                    .put("members", server.channelMembers(id).size()));
        }
        return ok(new JSONObject().put("status", true).put("items", items));
    }

    private AppServer.Answer read(int userId, Map<String, String> q) throws JSONException {
        int channelId = channelOf(q.get("element"));
        if (channelId < 0)
            return refused("channel not found");
        forum(channelId).readUpTo.put(userId, nextMessageNum - 1);
        return ok(new JSONObject().put("status", true));
    }

    private List<Message> ordered(int channelId) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages.values())
            if (m.channelId == channelId)
                list.add(m);
        list.sort((a, b) -> a.time != b.time ? Long.compare(a.time, b.time) : Integer.compare(a.num, b.num));
        return list;
    }

    private JSONObject item(Message m) throws JSONException {
        Forum f = forum(m.channelId);
        JSONObject json = new JSONObject().put("num", m.num).put("ser", m.channelId)
                .put("forum_type", f.type).put("forum_id", m.channelId)
                .put("author_id", m.authorId).put("author_name", server.userName(m.authorId))
                .put("subject", m.subject).put("text", m.text).put("time", m.time)
                .put("important", m.important).put("pinned", m.pinned)
                .put("edited", m.history.size() > 1)
                .put("attachments", new JSONArray(m.attachments));
        Message quoted = messages.get(m.quoteNum);
        if (quoted != null)
            json.put("quote", new JSONObject().put("num", quoted.num)
                    .put("author_name", server.userName(quoted.authorId))
                    .put("time", quoted.time).put("text", quoted.text));
        return json;
    }

    /**
     * count messages up to before (s), newest first, skipping the skip newest of those at exactly
     * before (already shown); is_end when none older are left.
     */
    private AppServer.Answer list(int userId, Map<String, String> q) throws JSONException {
        int channelId = channelOf(q.get("element"));
        if (channelId < 0)
            return refused("channel not found");
        if (!canRead(channelId, userId))
            return refused("access denied");
        int count = Math.max(1, AppServer.intOf(q.get("count")));
        int skip = Math.max(0, AppServer.intOf(q.get("skip")));
        long before = Math.max(0, AppServer.intOf(q.get("before")));
        List<Message> older = new ArrayList<>();
        List<Message> all = ordered(channelId);
        for (int i = all.size() - 1; i >= 0; i--) {
            Message m = all.get(i);
            if (m.time < before)
                older.add(m);
        }
        // the ones at exactly "before": the newest skip of them are left out (the client has them)
        List<Message> same = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).time == before)
                same.add(all.get(i));
        List<Message> candidates = new ArrayList<>(same.subList(Math.min(same.size(), skip), same.size()));
        candidates.addAll(older);
        JSONArray items = new JSONArray();
        for (int i = 0; i < candidates.size() && i < count; i++)
            items.put(item(candidates.get(i)));
        return ok(new JSONObject().put("status", true).put("is_end", candidates.size() <= count)
                .put("items", items));
    }

    private Message find(int userId, Map<String, String> p) {
        Message m = messages.get(AppServer.intOf(p.get("num")));
        int channelId = channelOf(p.get("element"));
        if (m == null || m.channelId != channelId || !canRead(channelId, userId))
            return null;
        return m;
    }

    private AppServer.Answer one(int userId, Map<String, String> q) throws JSONException {
        Message m = find(userId, q);
        if (m == null)
            return refused("message not found");
        return ok(new JSONObject().put("status", true).put("item", item(m)));
    }

    /**
     * action 0 (or none) writes a new message, 1 edits message num (its author only), 2 answers
     * it (a new message quoting it). Members write; an empty text is refused.
     */
    private AppServer.Answer save(int userId, Map<String, String> form) throws JSONException {
        int channelId = channelOf(form.get("element"));
        if (channelId < 0)
            return refused("Канал не найден");
        if (!server.channelMembers(channelId).contains(userId))
            return refused("Писать в канал могут только его участники");
        String subject = form.getOrDefault("subject", "").trim();
        String text = form.getOrDefault("text", "").trim();
        boolean important = "1".equals(form.get("important"));
        if (text.isEmpty())
            return refused("Введите текст сообщения");
        int action = AppServer.intOf(form.get("action"));
        long time = tick();
        Message m;
        if (action == 1) {
            m = find(userId, form);
            if (m == null)
                return refused("Сообщение не найдено");
            if (m.authorId != userId)
                return refused("Изменить можно только своё сообщение");
            m.subject = subject;
            m.text = text;
            m.important = important;
        } else {
            int quote = 0;
            if (action == 2) {
                Message quoted = find(userId, form);
                if (quoted == null)
                    return refused("Сообщение не найдено");
                quote = quoted.num;
            }
            m = new Message(nextMessageNum++, channelId, userId, time, quote);
            m.subject = subject;
            m.text = text;
            m.important = important;
            messages.put(m.num, m);
        }
        m.history.add(new Version(time, server.userName(userId), subject, text, important));
        return ok(new JSONObject().put("status", true).put("item", item(m)));
    }

    private AppServer.Answer history(int userId, Map<String, String> q) throws JSONException {
        Message m = find(userId, q);
        if (m == null)
            return refused("Сообщение не найдено");
        JSONArray items = new JSONArray();
        for (Version v : m.history)
            items.put(new JSONObject().put("time", v.time()).put("editor", v.editor())
                    .put("subject", v.subject()).put("text", v.text()).put("important", v.important()));
        return ok(new JSONObject().put("status", true).put("items", items));
    }

    private AppServer.Answer status(int userId, Map<String, String> form) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (String key : form.getOrDefault("keys", "").split(","))
            if (!key.isEmpty())
                keys.add(key);
        statusKeys.put(userId, keys);
        return ok(new JSONObject().put("result", true));
    }

    /** The page that creates a channel: a form; with a name, the new channel, its creator the owner. */
    private AppServer.Answer newChannel(int userId, Map<String, String> q) {
        String name = q.getOrDefault("name", "").trim();
        if (name.isEmpty())
            return AppServer.Answer.html("<html><body><h1>Создать новый канал</h1>"
                    + "<form method=\"get\"><input type=\"hidden\" name=\"token\" value=\""
                    + q.get("token") + "\"><input name=\"name\"><button>Создать</button></form></body></html>");
        int id = server.addChannel(name, userId);
        return AppServer.Answer.html("<html><body><p>Канал " + id + " создан</p></body></html>");
    }
}
