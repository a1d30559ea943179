/*
 * Drives the channel-adding screen: it lists channels from the forum search request, searches them
 * by typed text and subscribes to one on request. Each request runs on its own thread and comes
 * back through DelayedRunner as MSG_FOUND or MSG_ADDED, with this controller as the first object;
 * handleMessage applies it. An empty search text fills the available list, any other text fills
 * the found list, and only one of the two lists is visible at a time. A counter of requests in
 * flight keeps the preloader shown until every answer has arrived. bindViews must run first, since
 * it creates the adapters and issues the first request.
 */
package app.element;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

import account.AccountType;
import app.animation.DelayedRunner;
import app.animation.ForumApi;
import app.animation.JsonUtils;
import app.animation.ServerUrls;
import app.animation.ViewUtils;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * The "Добавить канал" screen (ManageForumsActivity): the channels the user can add, a search among
 * them, and "add" (a subscription through the entry request), after which the stores are synced so
 * the channel is in the forums tab; "create a new one" goes to the caller's listener.
 */
public class ForumsController {
    /**
     * Called when the user taps the create-new button; the caller may pass null, and then the tap
     * does nothing.
     */
    public interface AddNewListener {
        void onAddNewClick();
    }

    /** A search answer (obj: this, the text searched, the server's answer) / an add (obj: this, the channel, the answer). */
    static final int MSG_FOUND = 4104;
    static final int MSG_ADDED = 4105;

    private final BaseActivity activity;
    private final AddNewListener addNewListener;
    /**
     * Channels returned for the empty search text; shown whenever no search is active.
     */
    private final ArrayList<JSONObject> available = new ArrayList<JSONObject>();
    /**
     * Channels returned for the last non-empty search text.
     */
    private final ArrayList<JSONObject> found = new ArrayList<JSONObject>();
    private ListView availableList;
    private ListView searchList;
    private EditText searchText;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private LinearLayout preloaderLayout;
    private BaseAdapter availableAdapter;
    private BaseAdapter searchAdapter;
    /**
     * Requests sent and not yet answered; setLoading keeps it at zero or above.
     */
    private int pending = 0;

    public ForumsController(BaseActivity activity, AddNewListener addNewListener) {
        this.activity = activity;
        this.addNewListener = addNewListener;
    }

    public void bindViews(LinearLayout addButtonLayout, TextView addPlusText, TextView addCaptionText,
                          ListView availableList, ListView searchList, EditText searchText, ImageView clearImage,
                          LinearLayout nothingLayout, TextView nothingCaption, LinearLayout nothingCaptionLayout,
                          LinearLayout searchButton, ImageView searchImage, LinearLayout preloaderLayout,
                          ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.searchText = searchText;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.preloaderLayout = preloaderLayout;
        addButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addNewListener != null)
                    addNewListener.onAddNewClick();
            }
        });
        // Each adapter holds the list itself, so changes to available and found show after
        // notifyDataSetChanged.
        availableAdapter = new ChannelAdapter(available);
        searchAdapter = new ChannelAdapter(found);
        availableList.setAdapter(availableAdapter);
        searchList.setAdapter(searchAdapter);
        // The search list stays hidden until an answer to a non-empty search arrives.
        searchList.setVisibility(View.GONE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the search and the done keyboard actions start a search; other actions are
                // left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                    return true;
                }
                return false;
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        // The empty text asks the server for the channels available to add.
        request("");
    }

    /** The found channels of the text typed; an empty text shows the available ones again. */
    void search() {
        String text = searchText.getText().toString().trim();
        BaseActivity.hideKeyboard(activity, searchText);
        // Text made only of spaces counts as empty: it returns to the available list without
        // sending a request.
        if (text.length() == 0) {
            clear();
            return;
        }
        request(text);
    }

    void clear() {
        searchText.setText("");
        found.clear();
        searchAdapter.notifyDataSetChanged();
        searchList.setVisibility(View.GONE);
        availableList.setVisibility(View.VISIBLE);
        // The empty notice reflects only the available list, since the found list was just
        // emptied.
        showNothing(available.isEmpty(), "Нет доступных каналов");
    }

    private void showNothing(boolean nothing, String caption) {
        nothingLayout.setVisibility(nothing ? View.VISIBLE : View.GONE);
        nothingCaption.setText(caption);
    }

    private void request(final String text) {
        final String url;
        try {
            // The text is URL-encoded as UTF-8 and appended to the forum_search URL. If building
            // the URL throws, nothing is sent and the loading counter is left alone, so it stays
            // balanced.
            url = AppLog.resolveUrl(AppLog.buildUrl("forum_search") + URLEncoder.encode(text, "UTF-8"));
        } catch (Exception e) {
            return;
        }
        // Counted up before the thread starts; handleMessage counts it back down when the answer
        // arrives.
        setLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The searched text travels with the answer, so handleMessage knows which list the
                // answer belongs to.
                DelayedRunner.sendMessage(MSG_FOUND, 0, 0, new Object[]{ForumsController.this, text,
                        JsonUtils.parseObject(ForumApi.request(url, null))});
            }
        }, "forum-search").start();
    }

    /** Adds the channel: subscribes to it. */
    void add(final JSONObject channel) {
        // The entry URL names the channel as type-id, e.g. type 3 and id 25 give "3-25", with join
        // set to 0 and subscribe set to 1.
        final String url = AppLog.resolveUrl(ServerUrls.getEntryUrl()
                .replace("__MINITEL__", channel.optInt("type") + "-" + channel.optInt("id"))
                .replace("__JOIN_VALUE__", "0").replace("__SUBSCRIBE_VALUE__", "1"));
        setLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DelayedRunner.sendMessage(MSG_ADDED, 0, 0, new Object[]{ForumsController.this, channel,
                        JsonUtils.parseObject(ForumApi.request(url, null))});
            }
        }, "forum-add").start();
    }

    public void setLoading(boolean loading) {
        // Example: a search and an add in flight make 2; after one answer the count is 1 and the
        // preloader stays. Further false calls at 0 keep it at 0.
        pending = Math.max(0, pending + (loading ? 1 : -1));
        if (preloaderLayout != null)
            preloaderLayout.setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
    }

    public boolean handleMessage(Message msg) {
        if ((msg.what != MSG_FOUND && msg.what != MSG_ADDED) || !(msg.obj instanceof Object[])
                || ((Object[]) msg.obj)[0] != this)
            return false;
        Object[] data = (Object[]) msg.obj;
        JSONObject answer = (JSONObject) data[2];
        // Counted down before any check, so a failed answer also ends its share of the loading.
        setLoading(false);
        if (msg.what == MSG_ADDED) {
            JSONObject channel = (JSONObject) data[1];
            // The add answer is judged by its result field, while the search answer is judged by
            // status.
            if (!JsonUtils.getBoolean(answer, "result", false)) {
                Toast.makeText(activity, "Не удалось добавить канал", Toast.LENGTH_LONG).show();
                return true;
            }
            // Walks backwards so that removing an entry does not skip the next one. Every entry
            // with the same type and id is removed, since a channel tapped in the search list
            // comes from a separate answer than the available list.
            for (int i = available.size() - 1; i >= 0; i--)
                if (available.get(i).optInt("type") == channel.optInt("type")
                        && available.get(i).optInt("id") == channel.optInt("id"))
                    available.remove(i);
            // Drops the tapped object from the search hits, if it is there.
            found.remove(channel);
            availableAdapter.notifyDataSetChanged();
            searchAdapter.notifyDataSetChanged();
            Toast.makeText(activity, "Канал «" + channel.optString("name") + "» добавлен", Toast.LENGTH_LONG).show();
            AccountType.sync(activity, "forum_added");
            return true;
        }
        String text = (String) data[1];
        // A search answer that arrives after the user emptied the field is dropped, so stale hits
        // do not replace the available view. Answers for the empty text are always applied.
        if (text.length() > 0 && searchText.getText().toString().trim().length() == 0)
            return true;
        // A missing answer means no connection; a false status shows the server's error_text or a
        // generic error. In both cases the lists stay as they were.
        if (!JsonUtils.getBoolean(answer, "status", false)) {
            Toast.makeText(activity, answer == null ? "Нет связи с сервером"
                    : JsonUtils.getString(answer, "error_text", "Ошибка сервера"), Toast.LENGTH_LONG).show();
            return true;
        }
        // The empty text refills available and any other text refills found; items that are not
        // JSON objects are skipped.
        ArrayList<JSONObject> target = text.length() == 0 ? available : found;
        target.clear();
        JSONArray items = JsonUtils.getArray(answer, "items", new JSONArray());
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i) != null)
                target.add(items.optJSONObject(i));
        boolean searching = text.length() > 0;
        availableList.setVisibility(searching ? View.GONE : View.VISIBLE);
        searchList.setVisibility(searching ? View.VISIBLE : View.GONE);
        (searching ? searchAdapter : availableAdapter).notifyDataSetChanged();
        // The empty notice uses the caption of the list now visible.
        showNothing(target.isEmpty(), searching ? "Ничего не найдено" : "Нет доступных каналов");
        return true;
    }

    /** A channel's row: its name, its members, and "Добавить". */
    private class ChannelAdapter extends BaseAdapter {
        private final ArrayList<JSONObject> channels;

        ChannelAdapter(ArrayList<JSONObject> channels) {
            this.channels = channels;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : BaseActivity.getInflater(activity).inflate(R.layout.manage_forums_item, parent, false);
            final JSONObject channel = channels.get(position);
            TextView title = (TextView) row.findViewById(R.id.manageForumsItemTitle);
            title.setText(channel.optString("name"));
            ViewUtils.applyStyle(title);
            ((TextView) row.findViewById(R.id.manageForumsItemInfo)).setText(
                    (channel.optInt("type") == 4 ? "Сообщество" : "Канал") + ", участников: " + channel.optInt("members"));
            // The listener is set again on every bind, so a recycled row adds the channel it now
            // shows.
            row.findViewById(R.id.manageForumsItemAddBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    add(channel);
                }
            });
            return row;
        }
    }
}
