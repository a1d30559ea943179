/*
 * Server calls for the forums over HttpURLConnection. request sends a GET, or a form-encoded POST
 * when a body is given, and returns the answer's text even for error codes; it returns null only
 * for an empty url or an exception. url and olderMessagesUrl fill AppLog address templates with a
 * forum key and paging values. sendStatus posts the visible channel keys from a new background
 * thread, and parseMessage maps one JSON message item onto a ForumMessage.
 */
package app.animation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import core.AppLog;
import util.StringUtils;

/** The forums' server calls. */
public class ForumApi {
    /** GET url, or POST the form body; the answer's text, null when the request fails. */
    public static String request(String url, String formBody) {
        if (StringUtils.isEmpty(url))
            return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            UserAgentHelper.applyUserAgent(conn);
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            // Any non-null body, even an empty one, makes this a POST; null leaves the default
            // GET.
            if (formBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(StringUtils.toUtf8Bytes(formBody));
                out.close();
            }
            int code = conn.getResponseCode();
            // For status 400 and above the text comes from the error stream, because
            // getInputStream throws for those codes; callers get the text either way and must
            // judge the answer themselves.
            String text = StringUtils.readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Codes other than 200 are only logged, so a 500 still returns its body text.
            if (code != 200)
                Logger.warn("FORUMS", "HTTP " + code + " " + url);
            return text;
        } catch (Exception e) {
            Logger.warn("FORUMS", "request failed " + url + ": " + e);
            return null;
        } finally {
            // Runs on success and failure alike; conn is still null here if the URL or
            // openConnection threw.
            Logger.disconnect(conn);
        }
    }

    /** The address of template key with the element's key put in for __MINITEL__. */
    public static String url(String key, String minitelId) {
        return AppLog.resolveUrl(AppLog.buildUrl(key).replace("__MINITEL__", StringUtils.defaultIfEmpty(minitelId, "")));
    }

    /**
     * URL-encodes as UTF-8, treating null as empty; the checked exception of encode also yields
     * "".
     */
    static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Tells the server which channels are on the user's screen (channels mode), off the main thread. */
    public static void sendStatus(final List<String> keys) {
        if (keys == null)
            return;
        // The keys are joined by commas before encoding, so the commas travel as %2C; an empty
        // list sends "keys=" with no value.
        final String body = "keys=" + encode(android.text.TextUtils.join(",", keys));
        // A new thread per call, so the caller never waits; the answer is discarded and failures
        // are only logged by request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                request(AppLog.resolveUrl(AppLog.buildUrl("forum_status")), body);
            }
        }, "forum-status").start();
    }

    /** The address of count messages of the forum older than before (s), skipping skip more at that second. */
    public static String olderMessagesUrl(String forumKey, int count, int skip, long before) {
        // The paging placeholders are replaced after url() has resolved the address; for example,
        // count 20 and skip 0 put 20 and 0 in place of __COUNT__ and __SKIP__.
        return url("forum_messages", forumKey).replace("__COUNT__", String.valueOf(count))
                .replace("__SKIP__", String.valueOf(skip)).replace("__BEFORE__", String.valueOf(before));
    }

    /** A message item of the server's answer; null without its number. */
    public static app.adapter.ForumMessage parseMessage(org.json.JSONObject item, String forumKey) {
        // Items without "num" yield null, so callers must skip null results.
        if (item == null || !item.has("num"))
            return null;
        app.adapter.ForumMessage m = new app.adapter.ForumMessage();
        m.forumKey = forumKey;
        m.messageId = item.optInt("num");
        // The message number also serves as subId and topicId, since the item carries no separate
        // values for them.
        m.subId = m.messageId;
        m.topicId = m.messageId;
        m.mainId = item.optInt("ser");
        m.forumId = item.optInt("forum_id");
        m.forumType = item.optInt("forum_type");
        m.timestamp = item.optLong("time");
        m.dateValue = m.timestamp;
        m.sender.id = item.optInt("author_id");
        m.sender.name = item.optString("author_name");
        m.sender.gender = item.optInt("gender");
        m.sender.avatarUrl = item.optString("avatar_url");
        m.imageUrl = m.sender.avatarUrl;
        // optString gives "" for a missing avatar_url, so the avatar's cache slot is the message
        // number when a URL exists and -1 otherwise.
        m.cacheIndex = m.imageUrl.length() > 0 ? m.messageId : -1;
        m.subject = item.optString("subject");
        m.text = item.optString("text");
        m.important = item.optBoolean("important");
        m.pinned = item.optBoolean("pinned");
        m.edited = item.optBoolean("edited");
        m.deleted = item.optBoolean("deleted");
        org.json.JSONArray files = item.optJSONArray("attachments");
        // The loop condition checks for null, so a missing array leaves attachments untouched;
        // each entry is read as a string.
        for (int i = 0; files != null && i < files.length(); i++)
            m.attachments.add(files.optString(i));
        org.json.JSONObject quote = item.optJSONObject("quote");
        // A Quote is created only when the item has a quote object.
        if (quote != null) {
            m.quote = new app.adapter.ForumMessage.Quote();
            m.quote.num = quote.optInt("num");
            m.quote.authorName = quote.optString("author_name");
            m.quote.time = quote.optLong("time");
            m.quote.text = quote.optString("text");
        }
        return m;
    }
}
