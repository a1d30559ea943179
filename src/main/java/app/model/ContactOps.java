package app.model;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import org.json.JSONObject;

import java.net.URLEncoder;

import account.AccountType;
import app.animation.AsyncTaskBase;
import app.animation.Logger;
import core.AppLog;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.ApplicationCustom;

/**
 * The contact operations of the other user's screen (option 10007): add the user to a contact group
 * (an existing one or a new one), move them to another group, remove them from the contacts. Each
 * posts to the server in the background; on success the local store takes the server's answer
 * (the contact's group, a new group) and the handler gets message 3 (arg1 1, the signed-in user),
 * as after a sync, so the lists read the store again. A refusal is shown as a toast.
 */
public class ContactOps {

    public static void addToGroup(Element element, Element group, Handler handler, Runnable onDone) {
        if (element != null && group != null)
            post("contacts_add", element, "group_id=" + group.getId(), handler, onDone);
    }

    public static void addToNewGroup(Element element, String groupName, Handler handler, Runnable onDone) {
        if (element != null && groupName != null)
            post("contacts_add", element, "group_name=" + encode(groupName), handler, onDone);
    }

    public static void moveToGroup(Element element, Element fromGroup, Element group, Handler handler, Runnable onDone) {
        if (element != null && group != null)
            post("contacts_move", element, "group_id=" + group.getId(), handler, onDone);
    }

    public static void moveToNewGroup(Element element, Element fromGroup, String groupName, Handler handler, Runnable onDone) {
        if (element != null && groupName != null)
            post("contacts_move", element, "group_name=" + encode(groupName), handler, onDone);
    }

    public static void removeFromContacts(Element element, Element group, Handler handler, Runnable onDone) {
        if (element != null)
            post("contacts_remove", element, null, handler, onDone);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    private static void post(final String urlKey, final Element element, String groupParam,
                             final Handler handler, final Runnable onDone) {
        final String form = "user_id=" + element.getId() + (groupParam == null ? "" : "&" + groupParam);
        new AsyncTaskBase() {
            JSONObject answer;
            String error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    answer = new JSONObject(AccountType.send(AppLog.buildUrl(urlKey), form));
                    if (answer.has("error"))
                        error = answer.getString("error");
                } catch (Exception e) {
                    Logger.warn("ContactOps", urlKey + ": " + e);
                    error = "Нет связи с сервером";
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error != null) {
                    Context context = ApplicationCustom.contextOrDefault(null);
                    if (context != null)
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    return;
                }
                apply(element, answer);
                if (handler != null)
                    handler.obtainMessage(3, 1, 0, ChatFactory.getUser()).sendToTarget();
                if (onDone != null)
                    onDone.run();
            }
        }.execute();
    }

    /** The server's answer into the store: a new group, the contact's group, or its removal. */
    static void apply(Element element, JSONObject answer) {
        JSONObject group = answer.optJSONObject("group");
        if (group != null && ChatFactory.find(Element.GROUP, group.optInt("id")) == null) {
            Element.ElementTarget newGroup = new Element.ElementTarget(group.optInt("id"), group.optString("name"));
            newGroup.fields.put("id", String.valueOf(newGroup.getId()));
            newGroup.fields.put("name", newGroup.getName());
            ChatFactory.put(newGroup);
        }
        if (answer.has("group_id")) {
            element.fields.put("group_id", String.valueOf(answer.optInt("group_id")));
            ChatFactory.put(element);
        } else {
            element.fields.remove("group_id");
            ChatFactory.remove(Element.USER, element.getId());
        }
    }
}
