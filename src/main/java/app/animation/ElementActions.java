package app.animation;

import org.json.JSONObject;

import account.AccountType;
import core.AppLog;
import core.Codes;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

/** Actions on an element that go through the server. */
public class ElementActions {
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
        final String url = TextUtils2.getEntryUrl().replace("__MINITEL__", element.getMinitelId())
                .replace("__JOIN_VALUE__", element.isJoinedBy() ? "1" : "0")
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
}
