package model;

import android.os.Handler;

import org.json.JSONObject;

import java.net.URLEncoder;

import account.AccountType;
import app.animation.DelayedRunner;
import app.animation.Logger;
import core.AppLog;
import core.PendingOperation;
import core.ResultMessage;

/**
 * Changes to the contact list sent to the server: a group moved, renamed or deleted, a user added
 * to a group, moved or removed. Each runs off the main thread; its answer goes to handler as
 * message 15 (a ResultMessage, status 0 on success, matched by the returned PendingOperation);
 * after a success the stores are synced again (then message 63: the contact list changed).
 */
public class ElementOps {
    /** Moves a contact group towards the start (toStart) or the end, one place or all the way (all). */
    public static PendingOperation moveItem(Element group, boolean toStart, boolean all, Handler handler, Object tag) {
        if (group == null)
            return null;
        String direction = toStart ? (all ? "start" : "up") : (all ? "end" : "down");
        return send("group_move", "contacts_group_move", "group=" + group.getId() + "&direction=" + direction, handler);
    }

    /** Deletes a contact group with the contacts in it. */
    public static PendingOperation deleteGroup(Element group, Handler handler, Object tag) {
        if (group == null)
            return null;
        return send("group_delete", "contacts_group_delete", "group=" + group.getId(), handler);
    }

    /** Renames a contact group. */
    public static PendingOperation renameGroup(Element group, String name, Handler handler) {
        if (group == null || name == null)
            return null;
        return send("group_rename", "contacts_group_rename", "group=" + group.getId() + "&name=" + encode(name.trim()), handler);
    }

    /** Adds user userId to the contacts, in group. */
    public static PendingOperation addUser(int userId, Element group, Handler handler) {
        if (group == null)
            return null;
        return send("user_add", "contacts_add", "user_id=" + userId + "&group_id=" + group.getId(), handler);
    }

    /** Removes contact from the contacts (it is in group). */
    public static PendingOperation removeUser(Element contact, Element group, Handler handler, Object tag) {
        if (contact == null)
            return null;
        return send("user_remove", "contacts_remove", "user_id=" + contact.getId(), handler);
    }

    /** Moves contact to group, or to a new group of that name when group is null. */
    public static PendingOperation moveUser(Element contact, Element group, String newGroupName, Handler handler) {
        if (contact == null || (group == null && (newGroupName == null || newGroupName.trim().length() == 0)))
            return null;
        String body = "user_id=" + contact.getId() + (group != null ? "&group_id=" + group.getId()
                : "&group_name=" + encode(newGroupName.trim()));
        return send("user_move", "contacts_move", body, handler);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static PendingOperation send(String kind, final String urlKey, final String body, final Handler handler) {
        final PendingOperation op = new PendingOperation(kind);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultMessage result;
                try {
                    JSONObject answer = new JSONObject(AccountType.send(AppLog.buildUrl(urlKey), body));
                    result = new ResultMessage(answer.has("error") ? 1 : 0, answer.optString("error"), handler);
                } catch (Exception e) {
                    Logger.error("CONTACTS", urlKey + " failed", e);
                    result = new ResultMessage(-1, "нет связи с сервером", handler);
                }
                op.answer(result);
                if (handler != null)
                    handler.sendMessage(handler.obtainMessage(15, -10, 0, result));
                else
                    DelayedRunner.sendMessage(15, -10, 0, result);
                if (result.status == 0)
                    AccountType.syncInThread("contacts:" + urlKey);
            }
        }, "contacts-op").start();
        return op;
    }
}
