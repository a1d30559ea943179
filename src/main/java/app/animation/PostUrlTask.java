/*
 * Resolves the link parameter on a background thread, then acts on the main thread. doInBackground
 * leaves its match in the field found, and onPostExecute reads that field afterwards, so a null
 * there means no match.
 */
package app.animation;

import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import util.QueryParams;

/**
 * A link to a person or element ("&minitel=type-id" or "&talvovan_uniqname=name"): finds it among
 * the synced elements and opens its info; a toast tells when it is not known.
 */
public class PostUrlTask extends AsyncTaskBase {
    private final BaseActivity activity;
    private final String param;
    private Element found;

    public PostUrlTask(BaseActivity activity, String param) {
        this.activity = activity;
        this.param = param;
    }

    public void execute(Void... unused) {
        execute();
    }

    @Override
    protected Void doInBackground(Void... unused) {
        // One leading '&' is stripped, so "&minitel=..." and "minitel=..." parse the same way.
        java.util.HashMap<String, String> p = QueryParams.parse(param.startsWith("&") ? param.substring(1) : param);
        if (p.containsKey("minitel")) {
            core.AppLog.ElementId id = Element.idFromKey(p.get("minitel"));
            found = ChatFactory.getElement(id.id, id.type);
        } else if (p.containsKey("talvovan_uniqname")) {
            // The loop has no break, so if several users share the uniqname, the last one in
            // getAll order wins.
            for (Element e : ChatFactory.getAll(Element.USER))
                if (p.get("talvovan_uniqname").equals(e.get("uniqname")))
                    found = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Only the toast waits for the activity to be alive; openInfo is called without that
        // check.
        if (found != null)
            BaseActivity.openInfo(activity, found.getForumId(), found.getType());
        else if (BaseActivity.isAlive(activity))
            android.widget.Toast.makeText(activity, "Не найдено", android.widget.Toast.LENGTH_LONG).show();
    }
}
