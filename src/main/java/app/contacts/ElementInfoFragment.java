/*
 * Shows an element's info tab: the name it has stored at once, then what the server answers about
 * the element. The element comes from "bundle_param_element" ("type:id"), taken from the arguments
 * or saved state and written back by saveState. load asks the server in the background each time
 * the view is created or the tab is shown again, and show puts the answer on screen. show also
 * copies the subscribed and service flags onto the stored element, and posts a service event when
 * they change.
 */
package app.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.animation.AsyncTaskBase;
import app.animation.BundleUtils;
import app.animation.DelayedRunner;
import app.animation.ForumApi;
import app.animation.JsonUtils;
import app.animation.ViewUtils;
import core.AppLog;
import core.Codes;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.R;

/**
 * The info tab of an element's screen: what the server tells about the element (its kind,
 * description, members, whether the user subscribed to it or added it as a service). The
 * element's stored fields are updated from the answer.
 */
public class ElementInfoFragment extends BaseFragment {
    private int type = -1;
    private int id = -1;
    private TextView nameText;
    private TextView kindText;
    private TextView descriptionText;
    private TextView membersText;
    private TextView stateText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_info_fragment_layout, container, false);
        AppLog.ElementId key = Element.parseElementId(
                BundleUtils.getString(resolveArguments(savedInstanceState), "bundle_param_element", ""));
        type = key.type;
        id = key.id;
        nameText = (TextView) view.findViewById(R.id.elementInfoName);
        kindText = (TextView) view.findViewById(R.id.elementInfoKind);
        descriptionText = (TextView) view.findViewById(R.id.elementInfoDescription);
        membersText = (TextView) view.findViewById(R.id.elementInfoMembers);
        stateText = (TextView) view.findViewById(R.id.elementInfoState);
        ViewUtils.applyBold(nameText, getActivity());
        Element element = ChatFactory.findElement(type, id);
        // The stored name fills the gap until the server answers; it is empty when the element is
        // not stored.
        nameText.setText(element != null ? element.getName() : "");
        load();
        return view;
    }

    /** Shown again (its tab chosen): the server's info is asked for anew, e.g. after unsubscribing. */
    @Override
    public void onReady() {
        load();
    }

    @Override
    public void saveState(Bundle state) {
        BundleUtils.putString(state, "bundle_param_element", Element.formatElementId(type, id));
    }

    @Override
    public String getTabKey() {
        // For example, type 2 and id 15 give "2:15=info".
        return String.format("%d:%d=info", type, id);
    }

    /** Asks the server for the element's info, then shows it. */
    private void load() {
        // The element_info URL template gets its __TYPE__ and __ID__ filled in.
        final String url = AppLog.buildUrl("element_info").replace("__TYPE__", String.valueOf(type))
                .replace("__ID__", String.valueOf(id));
        new AsyncTaskBase() {
            JSONObject answer;

            @Override
            protected Void doInBackground(Void... params) {
                answer = JsonUtils.parseObject(ForumApi.request(url, null));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                show(answer);
            }
        }.execute();
    }

    private void show(JSONObject answer) {
        // The view has not been built, or the fragment is detached by the time the answer comes,
        // so nothing is shown.
        if (nameText == null || !isAdded())
            return;
        if (answer == null || !JsonUtils.getBoolean(answer, "result", false)) {
            // On failure, only the description shows the reason; the other fields keep what they
            // had.
            descriptionText.setText(answer == null ? "Нет связи с сервером" : JsonUtils.getString(answer, "error", "Ошибка"));
            return;
        }
        nameText.setText(JsonUtils.getString(answer, "name", ""));
        kindText.setText(JsonUtils.getString(answer, "kind", ""));
        descriptionText.setText(JsonUtils.getString(answer, "description", ""));
        membersText.setText("Участников: " + JsonUtils.getInt(answer, "members", 0));
        boolean subscribed = JsonUtils.getBoolean(answer, "subscribed", false);
        boolean service = JsonUtils.getBoolean(answer, "service_added", false);
        StringBuilder state = new StringBuilder();
        if (subscribed)
            state.append("Вы подписаны на канал");
        // A newline is added only when the subscription line came first, so with both flags true
        // there are two lines, and with neither the state text is cleared.
        if (service)
            state.append(state.length() > 0 ? "\n" : "").append("Добавлен в ваши сервисы");
        stateText.setText(state.toString());
        Element element = ChatFactory.findElement(type, id);
        if (element != null) {
            // The two flags before the update, as text, to tell whether the answer changed them.
            String before = element.get("service_added") + "/" + element.get("subscribed");
            element.fields.put("service_added", String.valueOf(service));
            element.fields.put("subscribed", String.valueOf(subscribed));
            // For example, stored "false/true" and an answer with both true gives "true/true", so
            // message 66 with SERVICE_EVENT is posted with the element. An unchanged pair posts
            // nothing.
            if (!before.equals(element.get("service_added") + "/" + element.get("subscribed")))
                DelayedRunner.sendMessage(66, Codes.SERVICE_EVENT, 0, element);
        }
    }
}
