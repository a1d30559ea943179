/*
 * Reads the user's id from the arguments or the saved state, looks the user up in ChatFactory and
 * fills four text views; bind repeats this on message 3. saveState writes the same key back, so a
 * recreated tab finds the same user, and getTabKey is derived from the id.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.model.Contact;
import core.AppLog;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.R;

/**
 * The info tab of the other user's screen: the user's name, e-mail, contact group and whether
 * they are online, as the sync stored them. Read again on message 3 (a sync or a contact change).
 */
public class UserInfoFragment extends BaseFragment {
    /**
     * Stays -1 until onCreateView parses the key; a saveState before then would store -1 as the
     * user id.
     */
    private int id = -1;
    private TextView nameText;
    private TextView emailText;
    private TextView groupText;
    private TextView stateText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_info_fragment_layout, container, false);
        // Only the id of the parsed key is kept; bind always looks it up as Element.USER.
        AppLog.ElementId key = Element.parseElementId(
                BundleUtils.getString(resolveArguments(savedInstanceState), "bundle_param_element", ""));
        id = key.id;
        nameText = (TextView) view.findViewById(R.id.userInfoName);
        emailText = (TextView) view.findViewById(R.id.userInfoEmail);
        groupText = (TextView) view.findViewById(R.id.userInfoGroup);
        stateText = (TextView) view.findViewById(R.id.userInfoState);
        ViewUtils.applyBold(nameText, getActivity());
        bind();
        return view;
    }

    /** Shows the stored user; "Нет в контактах" when the user is not a contact. */
    private void bind() {
        // The views exist only after onCreateView, so a message 3 that arrives earlier does
        // nothing; onCreateView binds anyway.
        if (nameText == null)
            return;
        Element element = ChatFactory.getElement(id, Element.USER);
        nameText.setText(element != null ? element.getName() : "");
        String email = element != null ? element.get("email") : null;
        emailText.setText(email != null ? email : "");
        // Only a Contact carries a group and the in-contacts flag; any other element, or none,
        // shows as not in contacts.
        Element.ElementTarget group = element instanceof Contact ? ((Contact) element).getGroup() : null;
        boolean inContacts = element instanceof Contact && ((Contact) element).isInContacts();
        // Example: a contact in contacts with no group shows "В контактах"; one whose group is
        // named "Work" shows "Группа: Work".
        groupText.setText(!inContacts ? "Нет в контактах" : group != null ? "Группа: " + group.getName() : "В контактах");
        // Online only when the stored "online" value is exactly "true"; a missing user or any
        // other value reads as offline.
        stateText.setText(element != null && "true".equals(element.get("online")) ? "В сети" : "Не в сети");
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 3)
            bind();
        return super.handleMessage(msg);
    }

    @Override
    public void saveState(Bundle state) {
        BundleUtils.putString(state, "bundle_param_element", Element.formatElementId(Element.USER, id));
    }

    @Override
    public String getTabKey() {
        // Example: id 42 gives "2:42=user_info".
        return String.format("2:%d=user_info", id);
    }
}
