/*
 * Loads one page of older forum messages over HTTP and hands the merged, sorted list back to
 * ForumFragment. run builds the request from the messages already shown: the oldest positive
 * timestamp, how many others share it, and the set of their ids. parseMessages turns the JSON
 * reply into ForumMessage items and drops ids from that set. sortMessages adds the new items to
 * the earlier ones and sorts them with MessageComparator. The list, the end flag and any error
 * text travel in a MessagesResult, packed into an Android Message for the UI thread.
 */
package app.contacts;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import app.adapter.ForumMessage;
import app.animation.DelayedRunner;
import app.animation.ForumApi;
import app.animation.JsonUtils;
import app.animation.Logger;
import app.animation.UserAgentHelper;
import model.Element;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Часть ForumFragment
 */
class LoadForumMessagesTask implements Runnable
{

    /**
     * Constructor arguments, kept as given; run copies them into the working fields below when it
     * starts.
     */
    final ForumFragment sourceFragment;
    final String initialKey;
    final ArrayList<ForumMessage> initialList;
    final boolean fullPageArg;
    final ForumFragment outer;

    /**
     * Working state of a run: parseMessages sets endReached and errorText here, and sortMessages
     * reads messages and sortedMessages.
     */
    private ForumFragment host;
    private String forumKey;
    private ArrayList<ForumMessage> messages;
    private ArrayList<ForumMessage> sortedMessages;
    private boolean endReached;
    private String errorText;
    private boolean fullPage;

    /**
     * Only stores arguments; run resets forumKey, fullPage, sortedMessages and the flags again, so
     * the values set here matter only before run starts.
     */
    LoadForumMessagesTask(ForumFragment outer,
                          String forumKey,
                          ForumFragment forum,
                          ArrayList<ForumMessage> initialList,
                          boolean fullPage)
    {
        this.outer = outer;
        this.initialKey = forumKey;
        this.sourceFragment = forum;
        this.initialList = initialList;
        this.fullPageArg = fullPage;
        this.forumKey = null;
        this.messages = new ArrayList<>();
        this.sortedMessages = new ArrayList<>();
        this.endReached = false;
        this.errorText = null;
        this.fullPage = false;
    }

    /**
     * sortedMessages already holds initialList, since run fills it first, and the new page is
     * appended before sorting, so the result is the whole merged list and not just the new page.
     */
    private void sortMessages()
    {
        Comparator<ForumMessage> cmp = new MessageComparator(this);
        sortedMessages.addAll(messages);
        Collections.sort(sortedMessages, cmp);
    }

    /**
     * Fills messages from a server reply. Any failure sets errorText and stops, leaving the items
     * already added; ForumFragment then shows the error and not them. Ids in discussed are
     * skipped so already loaded messages are not added twice.
     */
    private void parseMessages(String json, ArrayList<ForumMessage> messages,
                               HashSet<Integer> discussed, boolean tryIsEnd)
    {
        try {
            JSONObject jObject = new JSONObject(json);

            // A missing status counts as false, so a reply without it is treated as a server
            // error.
            if (!JsonUtils.getBoolean(jObject, "status", false)) {
                errorText = "Ошибка запроса на сервер";
                Logger.error("OFF", "GetUnauthForumMessagesAsyncTask error parsing json > "
                        + JsonUtils.getString(jObject, "error_text", "(empty_value)"));
                return;
            }

            // is_end is read only when the caller asks for it, and run always passes true; a
            // missing flag leaves endReached false.
            if (tryIsEnd)
                endReached = JsonUtils.getBoolean(jObject, "is_end", false);

            JSONArray items = JsonUtils.getArray(jObject, "items", null);
            if (items == null) {
                errorText = "Сервер не вернул ни одного сообщения";
                return;
            }

            // A non-object item stops parsing of the rest of the array, while an item that
            // parseMessage turns into null is skipped and parsing goes on.
            for (int t=0,Li=items.length(); t<Li; t++) {
                Object item_loop = items.get(t);
                if (item_loop == null)
                    continue;

                if (!(item_loop instanceof JSONObject)) {
                    errorText = "Неправильный формат данных";
                    return;
                }

                JSONObject item = (JSONObject) item_loop;

                ForumMessage fm = ForumApi.parseMessage(item, initialKey);
                if (fm == null)
                    continue;

                boolean discussedr = false;
                // Messages with a negative id are never checked against discussed and are always
                // added.
                if (discussed != null && fm.messageId >= 0)
                    discussedr = discussed.contains(fm.messageId);

                if (!discussedr)
                    messages.add(fm);
            }
        }
        catch (Exception ex) {
            // Parse exceptions are caught here, so run's own catch only sees failures from
            // building the URL, opening the connection or reading the stream.
            Logger.error("OFF", "GetUnauthForumMessagesAsyncTask exception parsing json > "
                    + StringUtils.orDefault(json, "(empty)"));
            errorText = "Неправильный формат данных";
        }
    }

    /**
     * Loads the page of messages older than the oldest one already shown. It runs a blocking
     * network request, so it must run off the UI thread. The result, or on an error its error text,
     * is posted to the UI thread as message 186, or only code 186 is sent to outer when the activity
     * is gone.
     */
    @Override
    public void run()
    {
        // sortedMessages starts as a fresh list, so it holds only initialList plus this run's
        // page.
        host = sourceFragment;
        forumKey = initialKey;
        sortedMessages = new ArrayList<>();

        HashSet<Integer> discussedArr = new HashSet<>();

        long lastLoadedTimeStamp = 0;
        int sameTimestampCount = 0;

        if (initialList != null) {
            // если передан список начальных сообщений из него вычисляются:
            // - ключи ВСЕХ ранее загруженных сообщений
            // - ВРЕМЯ самого "старого" из всех загруженных сообщения (используется для запроса НАЧИНАЯ с него)
            // - сколько сообщений имеют такое же время (что бы пропустить при запросе лишние)

            sortedMessages.addAll(initialList);

            // Worked example: timestamps 100, 90, 90, 95 give lastLoadedTimeStamp 90 and
            // sameTimestampCount 1. The first 90 resets the count to 0, the second adds one, and
            // 100 and 95 change nothing. The count therefore holds how many messages besides the
            // first share the oldest time.
            for (ForumMessage message_loop : initialList) {
                if (message_loop == null)
                    continue;

                // A message with a negative id adds neither its id nor its timestamp; one with a
                // zero or negative timestamp still adds its id.
                if (message_loop.messageId < 0)
                    continue;

                discussedArr.add(message_loop.messageId);

                long ts = message_loop.timestamp;
                if (ts > 0) {
                    if (lastLoadedTimeStamp == 0 || ts < lastLoadedTimeStamp) {
                        lastLoadedTimeStamp = ts;
                        sameTimestampCount = 0;
                    }
                    else if (ts == lastLoadedTimeStamp)
                        sameTimestampCount++;
                }
            }
        }

        // With no usable timestamp (initialList null, empty or without positive times), the
        // request starts from the current time in seconds, which loads the newest page.
        if (lastLoadedTimeStamp == 0)
            lastLoadedTimeStamp = System.currentTimeMillis() / 1000;

        fullPage = fullPageArg;

        // Cleared before the request, so a non-200 or empty reply leaves no messages and no end
        // flag.
        messages.clear();
        endReached = false;
        errorText = null;

        try {
            // Page size is 20 messages for a full page, otherwise 10.
            String url = ForumApi.olderMessagesUrl(forumKey,
                    fullPage ? 20 : 10,
                    sameTimestampCount, lastLoadedTimeStamp);
            URL myUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
            UserAgentHelper.applyUserAgent(conn);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);

            // A non-200 reply only sets errorText; messages stays empty, and the result is still
            // built and delivered below.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.warn("OFF", String.format("GetUnauthForumMessagesTaskResult>responseCode not ok=%d url=%s",
                        responseCode, url));
                errorText = "Ошибка выполнения запроса на сервер";
                Logger.logErrorResponse(conn);
            }
            else {
                String jresult = StringUtils.readStream(conn.getInputStream());
                // An empty body is treated like a failed request and is not passed to the JSON
                // parser.
                if (jresult == null || jresult.length() == 0) {
                    Logger.warn("OFF", String.format("GetUnauthForumMessagesTaskResult>no response, url=%s", url));
                    errorText = "Ошибка выполнения запроса на сервер";
                    Logger.logErrorResponse(conn);
                }
                else
                    parseMessages(jresult, messages, discussedArr, true);
            }
        }
        catch (Exception ex) {
            // Partial results from a failed request are dropped, so a failed run adds no messages.
            messages.clear();
            endReached = false;
            Logger.warn("OFF", String.format("GetUnauthForumMessagesAsyncTask except %s > %s",
                    StringUtils.orDefault(forumKey, "(empty)"), ex.getMessage()));
            errorText = "Ошибка выполнения запроса на сервер";
        }

        // Runs on every path, errors included, so the result always carries initialList sorted,
        // plus whatever messages parsing added.
        sortMessages();

        ForumFragment.MessagesResult result = new ForumFragment.MessagesResult(
                forumKey, sortedMessages, endReached, errorText);

        // The forum key becomes a type and id pair, which goes with code 186 into the Message
        // alongside the result.
        AppLog.ElementId newParentId = Element.idFromKey(forumKey);

        // On the other branch the result object is built but not delivered.
        if (host != null && BaseActivity.isActive(host.getMainActivity())) {

            final Message msg = new Message();
            DelayedRunner.fill(msg, 186,
                    newParentId.type, newParentId.id, result);

            BaseActivity.postToUi(host.getMainActivity(), new DeliverMessageRunnable(this, msg));
        }
        else {
            outer.sendHandlerMessage(186);
        }
    }
}
