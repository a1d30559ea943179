package app.animation;

import android.widget.Toast;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.core.Accounts;
import core.AppLog;
import core.Codes;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;
import account.AccountType;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

/** Actions on the user's elements that go through the server. */
public class ElementActions {
    /**
     * POSTs form (name, value, ...) with the user's token to the server call named key; the
     * answer's JSON (null on a network failure). Call off the main thread.
     */
    public static JSONObject postForm(String key, String... form) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder("token=" + URLEncoder.encode(Accounts.getToken(), "UTF-8"));
            for (int i = 0; i + 1 < form.length; i += 2)
                body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            connection = (HttpURLConnection) new URL(AppLog.buildUrl(key)).openConnection();
            UserAgentHelper.applyUserAgent(connection);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(StringUtils.toUtf8Bytes(body.toString()));
            out.close();
            return new JSONObject(StringUtils.readStream(connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream()));
        } catch (Exception e) {
            Logger.error("ELEMENT", "request " + key + " failed", e);
            return null;
        } finally {
            Logger.disconnect(connection);
        }
    }

    /**
     * Removes the user's service element on the server, then (unless keepLocal) from the store;
     * notify sends message 66 (Codes.SERVICE_EVENT) afterwards so that lists reload. A refusal is
     * shown as a toast titled title.
     */
    public static void delete(final Element element, final BaseActivity activity, final boolean keepLocal,
                              final String title, final boolean notify) {
        if (element == null)
            return;
        new AsyncTaskBase() {
            JSONObject answer;

            @Override
            protected Void doInBackground(Void... params) {
                answer = postForm("services_remove", "type", String.valueOf(element.getType()),
                        "id", String.valueOf(element.getId()));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (answer != null && "true".equals(answer.optString("result"))) {
                    if (!keepLocal)
                        ChatFactory.remove(element.getType(), element.getId());
                    if (notify)
                        DelayedRunner.sendMessage(66, Codes.SERVICE_EVENT, 0, element);
                } else {
                    String error = answer == null ? "Нет связи с сервером" : answer.optString("error", "Ошибка");
                    Logger.warn("ELEMENT", "delete " + element.getType() + ":" + element.getId() + ": " + error);
                    if (BaseActivity.isAlive(activity))
                        Toast.makeText(activity, title + ": " + error, Toast.LENGTH_LONG).show();
                    if (notify)
                        DelayedRunner.sendMessage(66, Codes.SERVICE_EVENT, 0, element);
                }
            }
        }.execute();
    }

    /**
     * Subscribes to (or unsubscribes from) the element's channel through the entry request, keeping
     * its membership. On success the element is marked, the forums list reloads (message 66,
     * FORUMS_RELOAD), onDone runs and the stores are synced; a refusal shows the server's notice
     * under title.
     */
    public static void setSubscribed(final Element element, final BaseActivity activity, final Runnable onDone,
                                     final boolean subscribe, final String title, final String doneMessage,
                                     final boolean syncAfter) {
        if (element == null)
            return;
        // the membership as last synced (the caller's element may predate a join or leave)
        Element stored = ChatFactory.find(element.getType(), element.getId());
        final String url = ServerUrls.getEntryUrl().replace("__MINITEL__", element.getMinitelId())
                .replace("__JOIN_VALUE__", (stored != null ? stored : element).isJoinedBy() ? "1" : "0")
                .replace("__SUBSCRIBE_VALUE__", subscribe ? "1" : "0");
        new AsyncTaskBase() {
            boolean ok;
            String notice;

            @Override
            protected Void doInBackground(Void... unused) {
                JSONObject answer = JsonUtils.parseObject(ForumApi.request(AppLog.resolveUrl(url), null));
                ok = JsonUtils.getBoolean(answer, "result", false);
                notice = JsonUtils.getString(answer, "notice", answer == null ? "Нет связи с сервером" : "");
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                if (ok) {
                    element.fields.put("subscribed", String.valueOf(subscribe));
                    DelayedRunner.sendMessage(66, Codes.FORUMS_RELOAD, 0, element);
                    if (onDone != null)
                        onDone.run();
                    if (syncAfter)
                        AccountType.sync(activity != null ? activity : null, "subscribe");
                } else if (activity != null && BaseActivity.isAlive(activity)) {
                    ConfirmDialog dialog = new ConfirmDialog(title, notice, -1, -1);
                    dialog.setButton(-1, "Закрыть");
                    DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onResult(ConfirmDialog d, int button) {
                        }
                    }, false);
                }
            }
        }.execute();
    }

    // ---- the element screen ----

    /**
     * Adds (add) or removes the user's group element as a service on the server; on success the
     * element is marked and message 66 (SERVICE_EVENT) redraws the screens. A refusal is shown as a
     * toast titled title.
     */
    public static void toggleService(final Element element, final BaseActivity activity, final boolean add,
                                     final String title, final boolean notify) {
        if (element == null)
            return;
        new AsyncTaskBase() {
            JSONObject answer;

            @Override
            protected Void doInBackground(Void... params) {
                answer = postForm("element_service", "type", String.valueOf(element.getType()),
                        "id", String.valueOf(element.getId()), "add", add ? "1" : "0");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (answer != null && "true".equals(answer.optString("result"))) {
                    element.fields.put("service_added", String.valueOf(add));
                    DelayedRunner.sendMessage(66, Codes.SERVICE_EVENT, 0, element);
                } else {
                    String error = answer == null ? "Нет связи с сервером" : answer.optString("error", "Ошибка");
                    if (BaseActivity.isAlive(activity))
                        Toast.makeText(activity, (title != null ? title : "Сервис") + ": " + error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
