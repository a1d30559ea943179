package ru.talvovan.app_288000025840.utils;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import app.animation.AsyncTaskBase;
import app.animation.Logger;
import core.AppLog;
import core.Codes;
import events.Events;
import model.Element;
import ru.talvovan.app_288000025840.ApplicationCustom;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;

/**
 * Complaints about a user and the signed-in user's blacklist. The blacklist is kept on the server
 * (api/blacklist...) and mirrored in the local store Events.find(Codes.codeFor(BLACKLIST_MODULE, 1))
 * (user id -> "1"); a change of that store sends message 66 with the store, whose module id is
 * getBlacklistModuleId().
 */
public class AppUtils {
    private static final int BLACKLIST_MODULE = 8;

    private static Events.Event blacklistStore() {
        return Events.find(Codes.codeFor(BLACKLIST_MODULE, 1));
    }

    public static int getBlacklistModuleId() {
        return BLACKLIST_MODULE;
    }

    /** The blacklist screen is offered once the local blacklist holds a user. */
    public static boolean isBlacklistAvailable() {
        return !blacklistStore().getProperties().isEmpty();
    }

    public static boolean isBlacklisted(int userId) {
        return blacklistState(userId) == 1;
    }

    /** 1: the user is in the blacklist, 0: not; -1 for no user. */
    public static int blacklistState(int userId) {
        if (userId <= 0)
            return -1;
        return "1".equals(blacklistStore().getProperty(String.valueOf(userId), null)) ? 1 : 0;
    }

    /** The blacklisted user ids, as the local store holds them. */
    public static List<Integer> getBlacklist() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (String prop : blacklistStore().getProperties())
            ids.add(Integer.parseInt(prop));
        return ids;
    }

    /** Adds the user to the blacklist on the server (or removes them); the local store follows the answer. */
    public static void setBlacklisted(final int userId, final boolean add) {
        setBlacklisted(userId, add, null);
    }

    /** The same; onDone runs after the local store took the answer. */
    public static void setBlacklisted(final int userId, final boolean add, final Runnable onDone) {
        request(add ? "blacklist_add" : "blacklist_remove", "user_id=" + userId,
                add ? "Пользователь добавлен в черный список" : "Пользователь убран из черного списка", onDone);
    }

    /** Reads the blacklist from the server into the local store. */
    public static void loadBlacklist() {
        request("blacklist", null, null, null);
    }

    /**
     * A complaint about the user: after a confirmation when confirm is set; text is the complaint's
     * text (null for none), source where it was made (e.g. "ms_user").
     */
    public static void complain(BaseActivity activity, final Element element, boolean confirm, final String text,
                                final String source) {
        if (element == null)
            return;
        if (!confirm) {
            sendComplaint(element, text, source);
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog("Пользователь",
                "Пожаловаться на пользователя " + element.getName() + "?", 2, -3);
        DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onResult(ConfirmDialog d, int button) {
                if (button == 2)
                    sendComplaint(element, text, source);
            }
        }, false);
    }

    private static void sendComplaint(Element element, String text, String source) {
        String form = "user_id=" + element.getId() + "&source=" + encode(source) + "&text=" + encode(text);
        request("user_complain", form, "Жалоба отправлена", null);
    }

    private static String encode(String text) {
        try {
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    private static void toast(String text) {
        if (ApplicationCustom.contextOrDefault(null) != null)
            Toast.makeText(ApplicationCustom.contextOrDefault(null), text, Toast.LENGTH_LONG).show();
    }

    /** One call; a "blacklist" list in the answer replaces the local one; done (then onDone runs) or the refusal is shown. */
    private static void request(final String urlKey, final String form, final String doneText, final Runnable onDone) {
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
                    Logger.warn("AppUtils", urlKey + ": " + e);
                    error = "Нет связи с сервером";
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error != null) {
                    toast(error);
                    return;
                }
                JSONArray list = answer.optJSONArray("blacklist");
                if (list != null) {
                    Events.Event store = blacklistStore();
                    store.beginEdit();
                    for (String prop : store.getProperties())
                        store.removeProperty(prop);
                    for (int i = 0; i < list.length(); i++)
                        store.setProperty(String.valueOf(list.optJSONObject(i).optInt("id")), "1");
                    store.endEdit();
                }
                if (doneText != null)
                    toast(doneText);
                if (onDone != null)
                    onDone.run();
            }
        }.execute();
    }
}
