package counter;

import app.animation.AsyncTaskBase;
import app.animation.DelayedRunner;
import app.animation.ElementActions;
import model.Element;
import util.StringUtils;

/** The unread counters of elements' forums, as the sync gave them ("unread"). */
public class CounterUtil {
    public static int getUnread(Element element) {
        return element == null ? 0 : StringUtils.parseIntOr(element.get("unread"), 0);
    }

    /** Marks the element's forum read on the server; on success the counter is 0 and message 64 redraws the lists. */
    public static void markRead(final Element element) {
        if (element == null)
            return;
        new AsyncTaskBase() {
            boolean done;

            @Override
            protected Void doInBackground(Void... params) {
                org.json.JSONObject answer = ElementActions.postForm("services_read",
                        "type", String.valueOf(element.getType()), "id", String.valueOf(element.getId()));
                done = answer != null && "true".equals(answer.optString("result"));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (done) {
                    element.fields.put("unread", "0");
                    DelayedRunner.sendMessage(64, 0, 0, element);
                }
            }
        }.execute();
    }
}
