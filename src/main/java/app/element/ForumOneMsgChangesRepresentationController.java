/*
 * Loads one forum message's edit history and lists its versions. attachListView must be called
 * first: it puts an adapter over the versions list and starts the request. The request runs on a
 * background thread and hands the parsed answer to DelayedRunner under MSG_HISTORY, together with
 * this controller. handleMessage accepts only messages carrying this exact instance. On a missing
 * or failed answer it shows a toast; otherwise it replaces the versions and refreshes the adapter.
 */
package app.element;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.DelayedRunner;
import app.animation.ForumApi;
import app.animation.JsonUtils;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import util.StringUtils;

/** The history of one channel message's changes (ForumOneMsgChangesActivity): each version, oldest first. */
public class ForumOneMsgChangesRepresentationController {
    /** The history was loaded (obj: this and the server's answer). */
    static final int MSG_HISTORY = 4103;

    private final BaseActivity activity;
    private final int elementId;
    private final int elementType;
    private final int msgSer;
    private final int msgNum;
    /**
     * Each item of the answer's items array that is a JSON object, in the array's order; filled
     * only by handleMessage.
     */
    private final ArrayList<JSONObject> versions = new ArrayList<JSONObject>();
    private BaseAdapter adapter;

    public ForumOneMsgChangesRepresentationController(BaseActivity activity, int elementIndex, int elementGroup,
                                                      int serverMsgId, int msgNumId, int pendingId) {
        this.activity = activity;
        this.elementId = elementIndex;
        this.elementType = elementGroup;
        this.msgSer = serverMsgId;
        this.msgNum = msgNumId;
    }

    public String getTitle() {
        return "История изменений";
    }

    public void attachListView(ListView listView) {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return versions.size();
            }

            @Override
            public Object getItem(int position) {
                return versions.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : BaseActivity.getInflater(activity).inflate(R.layout.forum_msg_change_item, parent, false);
                JSONObject v = versions.get(position);
                // The header is the formatted time, two spaces and the editor, plus "(важное)"
                // only when the important flag is true; missing fields fall back to the opt
                // defaults (time 0, empty editor).
                String header = StringUtils.formatTime(v.optLong("time"), true) + "  " + v.optString("editor")
                        + (v.optBoolean("important") ? "  (важное)" : "");
                ((TextView) row.findViewById(R.id.forumMsgChangeHeader)).setText(header);
                // With no subject the body is the text alone; otherwise the subject and the text
                // go on two lines.
                String subject = v.optString("subject");
                ((TextView) row.findViewById(R.id.forumMsgChangeText)).setText(
                        StringUtils.isEmpty(subject) ? v.optString("text") : subject + "\n" + v.optString("text"));
                return row;
            }
        };
        listView.setAdapter(adapter);
        // Loading starts here, once the adapter exists to receive the answer.
        load();
    }

    private void load() {
        // The history URL names the element as type-id, e.g. type 4 and index 17 give "4-17". The
        // message's server and number ids replace the __SER__ and __NUM__ placeholders.
        final String url = ForumApi.url("forum_history", elementType + "-" + elementId)
                .replace("__SER__", String.valueOf(msgSer)).replace("__NUM__", String.valueOf(msgNum));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The parsed answer, null included, travels with this controller as the first
                // element, so handleMessage can tell its own answers from those of other
                // controllers.
                DelayedRunner.sendMessage(MSG_HISTORY, 0, 0, new Object[]{
                        ForumOneMsgChangesRepresentationController.this, JsonUtils.parseObject(ForumApi.request(url, null))});
            }
        }, "forum-history").start();
    }

    public boolean handleMessage(Message msg) {
        // Returns false for other message codes or other instances, so the caller can pass the
        // message on.
        if (msg.what != MSG_HISTORY || !(msg.obj instanceof Object[]) || ((Object[]) msg.obj)[0] != this)
            return false;
        JSONObject answer = (JSONObject) ((Object[]) msg.obj)[1];
        // A missing answer means no connection; a false status shows the server's error_text or a
        // generic error. In both cases the shown versions are kept.
        if (!JsonUtils.getBoolean(answer, "status", false)) {
            Toast.makeText(activity, answer == null ? "Нет связи с сервером"
                    : JsonUtils.getString(answer, "error_text", "Ошибка сервера"), Toast.LENGTH_LONG).show();
            return true;
        }
        // A good answer replaces the whole list; items that are not JSON objects are skipped.
        versions.clear();
        JSONArray items = JsonUtils.getArray(answer, "items", new JSONArray());
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i) != null)
                versions.add(items.optJSONObject(i));
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return true;
    }
}
