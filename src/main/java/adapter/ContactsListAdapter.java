/*
 * Builds the contacts tab's two-level list. Each group position maps to a list of users taken from
 * ContactsCache.membersOf for that group, then filtered by the offline flag and the name filter.
 * usersOf builds that list lazily and keeps it in the children map until notifyDataSetChanged,
 * setHideOffline or updateStatus clears the map. getChildrenCount, getChild and the header's count
 * all read through this cache, so a group's count and the rows under it come from the same list.
 * Views are recycled, so every bind resets text, visibility, tags and listeners.
 */
package adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.animation.ElementNames;
import app.model.Contact;
import model.ContactsCache;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * The contacts tab's expandable list: the contact groups (ContactsCache) and their users. User
 * rows' views are tagged "userId;groupId": the menu button opens the user's menu, the name the
 * chat, the photo the user's info, a long press the public note. A group's menu button is tagged
 * with the group element.
 */
public class ContactsListAdapter extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final ArrayList<Element> groups;
    private final View.OnClickListener userMenuListener, groupMenuListener, nameClickListener,
            photoClickListener, statusClickListener;
    private final View.OnLongClickListener userLongClickListener;
    private final boolean showStatusText;
    private final String filter;
    private final Drawable placeholder;
    /**
     * Starts false, so every member is listed until setHideOffline(true) is called.
     */
    private boolean hideOffline;
    /** The users shown under each group (by group position), as of the last notifyDataSetChanged. */
    private final HashMap<Integer, List<Element>> children = new HashMap<Integer, List<Element>>();

    /**
     * groups: the fragment's list (the adapter shows it as it is); showStatusText: a status line
     * under each name (else the e-mail); filter: only users whose name holds it (null: all);
     * placeholder: the picture of users without a photo (null: a plain circle).
     */
    public ContactsListAdapter(BaseActivity activity, ArrayList<Element> groups, View.OnClickListener userMenuListener,
                               View.OnClickListener groupMenuListener, View.OnLongClickListener userLongClickListener,
                               View.OnClickListener nameClickListener, View.OnClickListener photoClickListener,
                               boolean showStatusText, String filter, Drawable placeholder,
                               View.OnClickListener statusClickListener) {
        this.activity = activity;
        this.groups = groups;
        this.userMenuListener = userMenuListener;
        this.groupMenuListener = groupMenuListener;
        this.userLongClickListener = userLongClickListener;
        this.nameClickListener = nameClickListener;
        this.photoClickListener = photoClickListener;
        this.showStatusText = showStatusText;
        this.filter = filter;
        this.placeholder = placeholder;
        this.statusClickListener = statusClickListener;
    }

    /** Hides (true) or shows the users who are offline; the signed-in user always shows. */
    public void setHideOffline(boolean hide) {
        hideOffline = hide;
        // This is the overridden notifyDataSetChanged, so the cache is emptied before the list
        // redraws and usersOf rebuilds every group with the new flag.
        notifyDataSetChanged();
    }

    /** A user's status changed (message 9: the user, or a list of elements): forget the rows. */
    public void updateStatus(Object changed) {
        // The changed object is not inspected; every group's list is dropped and rebuilt the next
        // time the list view asks for counts or children.
        children.clear();
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache must be emptied before super notifies, because the list view queries counts
        // during the notification and would otherwise get the old lists.
        children.clear();
        super.notifyDataSetChanged();
    }

    private List<Element> usersOf(int groupPosition) {
        List<Element> list = children.get(groupPosition);
        // A cached list is returned even when it is empty, so a group with no visible users is not
        // filtered again on every call.
        if (list != null)
            return list;
        list = new ArrayList<Element>();
        // An out-of-range position yields an empty list, which is still cached under that
        // position.
        if (groupPosition >= 0 && groupPosition < groups.size()) {
            Element me = model.ChatFactory.getUser();
            for (Element user : ContactsCache.membersOf(groups.get(groupPosition))) {
                // With hideOffline on, a user stays only if it is the same object as
                // ChatFactory.getUser() or a Contact whose isStatusVisible() is true; any
                // non-Contact element is dropped in this mode.
                if (hideOffline && user != me && !(user instanceof Contact && ((Contact) user).isStatusVisible()))
                    continue;
                // Matches a substring of the display name without regard to case: filter "ann"
                // keeps "Joanna". A null or empty filter keeps everyone.
                if (filter != null && filter.length() > 0
                        && !ElementNames.getDisplayName(user).toLowerCase().contains(filter.toLowerCase()))
                    continue;
                list.add(user);
            }
        }
        children.put(groupPosition, list);
        return list;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return usersOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // An out-of-range position gives null, which both view methods check before binding.
        return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<Element> users = usersOf(groupPosition);
        return childPosition >= 0 && childPosition < users.size() ? users.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and change whenever the lists change, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null)
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
        Element group = (Element) getGroup(groupPosition);
        TextView name = (TextView) view.findViewById(R.id.contactListGroupName);
        TextView count = (TextView) view.findViewById(R.id.contactListGroupCount);
        ImageView arrow = (ImageView) view.findViewById(R.id.contactListGroupArrowImg);
        RelativeLayout menuLayout = (RelativeLayout) view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
        ImageView menuButton = (ImageView) view.findViewById(R.id.contactListGroupLayoutMenuImgBtn);
        // A null group gets an empty name instead of failing.
        name.setText(group == null ? "" : group.getName());
        // Counts the users left after filtering, not the group's full membership.
        count.setText(String.valueOf(getChildrenCount(groupPosition)));
        arrow.setImageDrawable(app.animation.ResourceUtils.getDrawableByName(isExpanded ? "@drawable;vmg_info_up" : "@drawable;vmg_info_down"));
        // The service group gets no menu. INVISIBLE, rather than GONE, keeps the button's space in
        // the header.
        boolean hasMenu = group != null && group.getId() != ContactsCache.SERVICE_GROUP_ID;
        menuLayout.setVisibility(hasMenu ? View.VISIBLE : View.INVISIBLE);
        menuLayout.setTag(group);
        menuButton.setTag(group);
        // The listener is set to null when there is no menu, so a recycled header does not keep
        // the previous group's listener.
        menuLayout.setOnClickListener(hasMenu ? groupMenuListener : null);
        menuButton.setOnClickListener(hasMenu ? groupMenuListener : null);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null)
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
        Element group = (Element) getGroup(groupPosition);
        Element user = (Element) getChild(groupPosition, childPosition);
        // With a missing user or group, the view is returned without binding.
        if (user == null || group == null)
            return view;
        // Example: user 17 in group 4 gives the tag "17;4", shared by the name, org block, photo,
        // status icon and menu button.
        String tag = user.getId() + ";" + group.getId();
        // Uses the same rule as the hideOffline filter: only a Contact with a visible status shows
        // the status icon.
        boolean online = user instanceof Contact && ((Contact) user).isStatusVisible();

        TextView name = (TextView) view.findViewById(R.id.ContactsUserName);
        name.setText(ElementNames.getDisplayName(user));
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
        // getTextColor must return a colour in a form it accepts, such as "#RRGGBB".
        name.setTextColor(android.graphics.Color.parseColor(Element.getTextColor(user)));
        name.setTag(tag);
        name.setOnClickListener(nameClickListener);
        name.setOnLongClickListener(userLongClickListener);

        TextView company = (TextView) view.findViewById(R.id.ContactsUserCompany);
        // When the e-mail field is absent, orDefault supplies "", and the line below then hides
        // the view.
        String second = showStatusText ? user.getStatusText() : util.StringUtils.orDefault(user.get("email"), "");
        company.setText(second);
        company.setVisibility(second.length() > 0 ? View.VISIBLE : View.GONE);

        LinearLayout org = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
        org.setTag(tag);
        org.setOnClickListener(nameClickListener);
        org.setOnLongClickListener(userLongClickListener);

        ImageView photo = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
        Drawable avatar = Element.getAvatarDrawable(user);
        // Fallback order for the photo: the user's avatar, then the placeholder given to the
        // constructor, then Element.getPlaceholder(user).
        photo.setImageDrawable(avatar != null ? avatar : placeholder != null ? placeholder : Element.getPlaceholder(user));
        photo.setTag(tag);
        photo.setOnClickListener(photoClickListener);

        ImageView status = (ImageView) view.findViewById(R.id.ContactsUserStatus);
        status.setImageDrawable(app.animation.ResourceUtils.getDrawableByName(Contact.getStatusIconName()));
        status.setVisibility(online ? View.VISIBLE : View.GONE);
        status.setTag(tag);
        status.setOnClickListener(statusClickListener);

        // Unread counters are keyed by the user element. A missing entry or a count of 0 hides the
        // badge and clears its text.
        Integer unread = Contact.unreadCounters.get(user);
        RelativeLayout unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
        TextView unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
        boolean hasUnread = unread != null && unread > 0;
        unreadText.setText(hasUnread ? String.valueOf(unread) : "");
        unreadText.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
        unreadLayout.setVisibility(hasUnread ? View.VISIBLE : View.GONE);

        RelativeLayout menuLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
        ImageView menuButton = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);
        menuLayout.setTag(tag);
        menuButton.setTag(tag);
        menuLayout.setOnClickListener(userMenuListener);
        menuButton.setOnClickListener(userMenuListener);

        // The divider is hidden under the last user of each group.
        view.findViewById(R.id.contactListUserInfoDivider).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        return view;
    }
}
