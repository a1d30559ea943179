/*
 * Flow starts with bindViews, which wires the views and listeners and calls show(). Until
 * bindViews runs, show() does nothing. start() calls load() while no load has succeeded. load()
 * reads the catalogue in the background and replaces the groups. show() then filters every group
 * into its shown list, fills shownGroups and the flat searchResults, and switches between the
 * grouped list and the search list. It also expands groups once and tries the initial scroll.
 * Adding a user ends in added() by one of two paths: a default-group add whose reply arrives in
 * handleCatalogMessage, or the dialog path through ContactOps with a completion Runnable.
 */
package settings;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

import account.AccountType;
import app.adapter.ContactItem;
import app.adapter.ContactListAdapter;
import app.animation.AddToContactsDialog;
import app.animation.AsyncTaskBase;
import app.animation.Logger;
import app.model.ContactOps;
import app.model.Contact;
import core.AppLog;
import core.PendingOperation;
import core.ResultMessage;
import model.ChatFactory;
import model.Element;
import model.ElementOps;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.GlobalSearchActivity;

/**
 * The users' catalogue (UsersCatalogActivity): the registered users by the first letter of their
 * surname (api/contacts/catalog), a search, filters (online, not in contacts), and adding a user to
 * the contacts from a row's menu button: into the screen's default group, else into a group chosen
 * in AddToContactsDialog. A row's name opens the user's info.
 */
public class CatalogController {
    /** What the screen is told; every callback is optional. */
    public interface CatalogListener {
        /** A user was added to the contacts. */
        default void onUserAdded(int userId) {
        }
    }

    /** A catalogue group: its name and users. */
    private static class CatalogGroup {
        /**
         * Group heading as sent by the server; getGroupView shows it with the count of shown
         * users.
         */
        final String name;
        /**
         * Every user of the group from the last successful load; never changed by the filters.
         */
        final ArrayList<ContactItem> users = new ArrayList<ContactItem>();
        /**
         * The users of the group that pass the filters, rebuilt on each show() call; the group's
         * adapter reads this same list.
         */
        final ArrayList<ContactItem> shown = new ArrayList<ContactItem>();
        /**
         * Created on the group's first child view and kept, so it keeps showing the current shown
         * list.
         */
        ContactListAdapter adapter;

        CatalogGroup(String name) {
            this.name = name;
        }
    }

    /**
     * The activity to which every toast, dialog and ContactOps/ElementOps call is tied; its
     * handler receives the default-group add reply.
     */
    private final BaseActivity activity;
    private final CatalogListener listener;
    /**
     * When set, adding skips the dialog and goes straight into this group.
     */
    private final Element defaultGroup;
    /**
     * The user whose row is selected once the catalogue is shown; null means no initial scroll.
     */
    private final Element initialScrollElement;
    /**
     * How many leading groups are expanded on the first grouped display; a negative value expands
     * all of them.
     */
    private final int groupsToShowOnStart;
    /**
     * The groups of the last successful load; a failed load leaves them as they were.
     */
    private final ArrayList<CatalogGroup> groups = new ArrayList<CatalogGroup>();
    /**
     * Only groups with at least one user passing the filters, in server order; GroupsAdapter's
     * positions index this list.
     */
    private final ArrayList<CatalogGroup> shownGroups = new ArrayList<CatalogGroup>();
    /**
     * Every shown user across shownGroups in group order; the search list shows these when a query
     * is active.
     */
    private final ArrayList<ContactItem> searchResults = new ArrayList<ContactItem>();
    private ContactListAdapter searchAdapter;
    private BaseExpandableListAdapter groupsAdapter;
    private LinearLayout nothingLayout, preloaderLayout;
    private TextView nothingText;
    private ExpandableListView usersList, usersDbList;
    private ListView searchList;
    private EditText searchText;
    private CheckBox onlineOnly, notInContacts;
    /**
     * The trimmed search text last submitted; empty means the grouped view. It is not the live
     * text of the search field.
     */
    private String query = "";
    /**
     * loading lets one request run at a time. loaded stays true after the first successful load.
     * expanded and scrolled make the first expansion and the initial scroll happen once.
     */
    private boolean loading, loaded, visible, scrolled, expanded;
    /**
     * The pending default-group add and its user; the reply message is matched against
     * addOperation, and addUserId names the user on success.
     */
    private PendingOperation addOperation;
    private int addUserId;
    private View.OnClickListener addListener, infoListener;

    public CatalogController(BaseActivity activity, CatalogListener listener, Element defaultGroup,
                             Element initialScrollElement, int groupsToShowOnStart) {
        this.activity = activity;
        this.listener = listener;
        this.defaultGroup = defaultGroup;
        this.initialScrollElement = initialScrollElement;
        this.groupsToShowOnStart = groupsToShowOnStart;
    }

    /**
     * Must be called once, before start() and resume(), since show() returns early while usersList
     * is null.
     */
    public void bindViews(LinearLayout nothingLayout, TextView nothingText, ExpandableListView usersList,
                          ExpandableListView usersDbList, ListView searchList, ImageView searchGlobalButton,
                          EditText searchText, ImageView searchClear, LinearLayout searchButton, ImageView searchImage,
                          LinearLayout nothingCaptionLayout, HorizontalScrollView filtersScroll, LinearLayout filterLayout,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.nothingLayout = nothingLayout;
        this.nothingText = nothingText;
        this.usersList = usersList;
        this.usersDbList = usersDbList;
        this.searchList = searchList;
        this.searchText = searchText;
        this.preloaderLayout = preloaderLayout;
        BaseActivity.startPulse(preloaderImage);
        // the catalogue is read from the server only: the list of stored users stays hidden
        usersDbList.setVisibility(View.GONE);
        // Used for both add actions of each row; a view whose tag is not a ContactItem is ignored.
        addListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ContactItem)
                    addToContacts((ContactItem) v.getTag());
            }
        };
        // Opens the user's info screen built from the row's userId.
        infoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ContactItem)
                    BaseActivity.showInfo(activity, ChatFactory.create(Element.USER, ((ContactItem) v.getTag()).userId));
            }
        };
        // The search list and each group's adapter get the same listeners, so a row acts alike in
        // both lists.
        searchAdapter = new ContactListAdapter(activity, searchResults, null, addListener, infoListener, addListener, null);
        searchList.setAdapter(searchAdapter);
        groupsAdapter = new GroupsAdapter();
        usersList.setAdapter(groupsAdapter);
        // Submitting always reloads from the server, even when the text has not changed; the query
        // goes into the request URL.
        View.OnClickListener search = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.hideKeyboard(activity, CatalogController.this.searchText);
                query = CatalogController.this.searchText.getText().toString().trim();
                load();
            }
        };
        searchButton.setOnClickListener(search);
        searchImage.setOnClickListener(search);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CatalogController.this.searchText.setText("");
                // Reloads only if a search was active; otherwise clearing just empties the field.
                if (query.length() > 0) {
                    query = "";
                    load();
                }
            }
        });
        searchGlobalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the field's current trimmed text, which may differ from the last
                // submitted query.
                Intent intent = new Intent(activity, GlobalSearchActivity.class);
                intent.putExtra("global_search_type", 0);
                intent.putExtra("global_search_string", CatalogController.this.searchText.getText().toString().trim());
                BaseActivity.startActivityWithTag(activity, intent, "catalog:global_search");
            }
        });
        // A filter change only re-filters the data already loaded; no server request is made.
        CompoundButton.OnCheckedChangeListener filter = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                show();
            }
        };
        // The filter boxes are built here and appended to filterLayout, so passes() finds them
        // null before bindViews.
        onlineOnly = new CheckBox(activity);
        onlineOnly.setText("В сети");
        onlineOnly.setOnCheckedChangeListener(filter);
        notInContacts = new CheckBox(activity);
        notInContacts.setText("Не в контактах");
        notInContacts.setOnCheckedChangeListener(filter);
        filterLayout.addView(onlineOnly);
        filterLayout.addView(notInContacts);
        // First pass: loaded is false, so the nothing panel stays hidden and the preloader follows
        // loading.
        show();
    }

    /** Reads the catalogue (with the search text) from the server. */
    private void load() {
        // A search submitted meanwhile is not lost: onPostExecute compares the query it loaded
        // with the current one and loads again.
        if (loading)
            return;
        loading = true;
        show();
        // The query this request is for, kept to tell later whether its answer is stale.
        final String q = query;
        new AsyncTaskBase() {
            final ArrayList<CatalogGroup> result = new ArrayList<CatalogGroup>();
            boolean ok;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The URL-encoded query is appended to the catalogue address; an empty query
                    // asks for the whole catalogue.
                    String url = AppLog.buildUrl("contacts_catalog") + URLEncoder.encode(q, "UTF-8");
                    // The answer must be an object with a "groups" array. Each group needs "users"
                    // and each user an integer "id", or the whole load fails. A missing name,
                    // email or online flag becomes empty or false.
                    JSONArray list = new JSONObject(AccountType.send(url, null)).getJSONArray("groups");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject json = list.getJSONObject(i);
                        CatalogGroup group = new CatalogGroup(json.optString("name"));
                        JSONArray users = json.getJSONArray("users");
                        for (int j = 0; j < users.length(); j++) {
                            JSONObject u = users.getJSONObject(j);
                            ContactItem item = new ContactItem();
                            item.userId = u.getInt("id");
                            item.name = u.optString("name");
                            // The user's email goes into the item's company field, which the row
                            // shows.
                            item.company = u.optString("email");
                            item.statusFlag = u.optBoolean("online");
                            item.local = true;
                            group.users.add(item);
                        }
                        result.add(group);
                    }
                    ok = true;
                } catch (Exception e) {
                    Logger.warn("CATALOG", "cannot load the catalogue: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void r) {
                // Cleared before the alive check, so a later load() is not blocked forever.
                loading = false;
                if (!BaseActivity.isAlive(activity))
                    return;
                // Example: the full catalogue is loading when the user searches "ив". The answer
                // for "" is dropped and a load for "ив" starts.
                if (!q.equals(query)) {
                    load();
                    return;
                }
                // On failure the earlier groups and loaded flag stay, and only a toast is shown.
                if (ok) {
                    groups.clear();
                    groups.addAll(result);
                    loaded = true;
                } else {
                    Toast.makeText(activity, "Справочник недоступен", Toast.LENGTH_SHORT).show();
                }
                show();
            }
        }.execute();
    }

    /**
     * Both filters must pass. An unchecked or not yet created box lets everyone through. Example:
     * with "online" checked, an item whose statusFlag is false is rejected.
     */
    private boolean passes(ContactItem item) {
        if (onlineOnly != null && onlineOnly.isChecked() && !item.statusFlag)
            return false;
        return notInContacts == null || !notInContacts.isChecked() || !Contact.isInContacts(item.userId);
    }

    /** Shows the loaded catalogue through the filters: by groups, or as one list for a search. */
    private void show() {
        if (usersList == null)
            return;
        preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Everything shown is rebuilt from groups on each call, so a filter change or a contacts
        // change shows at once.
        shownGroups.clear();
        searchResults.clear();
        for (CatalogGroup group : groups) {
            group.shown.clear();
            for (ContactItem item : group.users)
                if (passes(item))
                    group.shown.add(item);
            if (!group.shown.isEmpty()) {
                shownGroups.add(group);
                searchResults.addAll(group.shown);
            }
        }
        boolean searching = query.length() > 0;
        boolean empty = shownGroups.isEmpty();
        // The nothing panel needs a successful load; before that only the preloader can be seen.
        nothingLayout.setVisibility(loaded && empty ? View.VISIBLE : View.GONE);
        nothingText.setText(searching ? "Ничего не найдено" : "Нет доступных пользователей");
        // With a query the results are shown as one flat list; without one, grouped by letter.
        usersList.setVisibility(!searching && !empty ? View.VISIBLE : View.GONE);
        searchList.setVisibility(searching && !empty ? View.VISIBLE : View.GONE);
        groupsAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        if (!searching) {
            // Expansion happens once, on the first grouped display with data. Example: with 5
            // shown groups and groupsToShowOnStart 2, groups 0 and 1 expand.
            if (!expanded && !shownGroups.isEmpty()) {
                for (int i = 0; i < shownGroups.size(); i++) {
                    if (groupsToShowOnStart < 0 || i < groupsToShowOnStart)
                        usersList.expandGroup(i);
                }
                expanded = true;
            }
            // Called on each grouped show until it succeeds, so it also works if the user shows up
            // later.
            scrollToInitial();
        }
    }

    /** Once loaded: the row of the user the screen was opened for. */
    private void scrollToInitial() {
        // If the user is hidden by a filter or missing, nothing happens and the scroll is tried
        // again on the next show.
        if (scrolled || !loaded || initialScrollElement == null)
            return;
        for (int g = 0; g < shownGroups.size(); g++) {
            ArrayList<ContactItem> users = shownGroups.get(g).shown;
            for (int c = 0; c < users.size(); c++) {
                if (users.get(c).userId == initialScrollElement.getId()) {
                    // Expands the group even beyond groupsToShowOnStart so that the selected row
                    // can be seen.
                    usersList.expandGroup(g);
                    usersList.setSelectedChild(g, c, true);
                    scrolled = true;
                    return;
                }
            }
        }
    }

    /** Into the default group; without one, into the group chosen in AddToContactsDialog. */
    private void addToContacts(final ContactItem item) {
        // Checked before the permission check, so a user already in the contacts always gets this
        // toast.
        if (Contact.isInContacts(item.userId)) {
            Toast.makeText(activity, "Пользователь уже в контактах", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BaseActivity.canEditGroups(activity))
            return;
        if (defaultGroup != null) {
            // A second add before the reply overwrites both fields, so only the latest reply is
            // matched.
            addUserId = item.userId;
            addOperation = ElementOps.addUser(item.userId, defaultGroup, activity.getHandler());
            return;
        }
        final Contact contact = new Contact(item.userId, item.name);
        AddToContactsDialog.showAddToContacts(activity, -1, contact, null, new AddToContactsDialog.ResultListener() {
            @Override
            public void onGroupSelected(int result, Element.ElementTarget group, String name) {
                // Only result 0 goes on. An existing group is used first; else a new group named
                // by the trimmed non-blank name. With neither, nothing is added.
                if (result != 0)
                    return;
                Runnable done = new Runnable() {
                    @Override
                    public void run() {
                        added(item.userId);
                    }
                };
                if (group != null)
                    ContactOps.addToGroup(contact, group, activity.getHandler(), done);
                else if (name != null && name.trim().length() > 0)
                    ContactOps.addToNewGroup(contact, name.trim(), activity.getHandler(), done);
            }
        }, 0);
    }

    /**
     * Both add paths end here. show() re-runs passes(), so the "not in contacts" filter is checked
     * again.
     */
    private void added(int userId) {
        Toast.makeText(activity, "Пользователь добавлен в контакты", Toast.LENGTH_SHORT).show();
        if (listener != null)
            listener.onUserAdded(userId);
        show();
    }

    public void setVisibleToUser(boolean isVisible) {
        // Only a switch from hidden to visible, after a successful load, refreshes the lists;
        // other calls just record the state.
        boolean becameVisible = isVisible && !visible;
        visible = isVisible;
        if (becameVisible && loaded)
            show();
    }

    /** Message 15: the answer to adding a user to the default group; 63: the contacts changed. */
    public boolean handleCatalogMessage(Message msg) {
        // Only a reply whose object equals the pending operation is taken. Clearing addOperation
        // first makes a repeated reply fall through.
        if (msg.what == 15 && msg.obj instanceof ResultMessage && addOperation != null && addOperation.equals(msg.obj)) {
            ResultMessage rm = (ResultMessage) msg.obj;
            addOperation = null;
            // Status 0 is success; any other status shows the ResultMessage's error text.
            if (rm.status == 0)
                added(addUserId);
            else
                Toast.makeText(activity, "Пользователь не добавлен: " + rm.getErrorText(), Toast.LENGTH_SHORT).show();
            // Returns true only for the matched add reply; a contacts change returns false, so
            // other handlers see it too.
            return true;
        }
        if (msg.what == 63)
            show();
        return false;
    }

    /**
     * A failed load leaves loaded false, so the next start() tries again.
     */
    public void start() {
        if (!loaded)
            load();
    }

    public void resume() {
        // Re-filters on return so that contacts changed elsewhere show up.
        show();
    }

    public void pause() {
        BaseActivity.hideKeyboard(activity, searchText);
    }

    /**
     * Nothing to release; a load still running finishes, and its answer is dropped if the activity
     * is no longer alive.
     */
    public void stop() {
    }

    /** The groups with users that pass the filters; a user row is ContactListAdapter's. */
    private class GroupsAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return shownGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 for a position past shownGroups rather than failing.
            return groupPosition < shownGroups.size() ? shownGroups.get(groupPosition).shown.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return shownGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return shownGroups.get(groupPosition).shown.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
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
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // A header is a plain TextView built here. Its left padding is four times the 8dp step
            // (32dp) and 8dp on the other sides.
            TextView text = view instanceof TextView ? (TextView) view : new TextView(activity);
            int pad = app.animation.ViewUtils.dpToPx(8, activity);
            text.setPadding(pad * 4, pad, pad, pad);
            text.setBackgroundColor(0xFFDDE2EC);
            text.setTextColor(0xFF1A1A1A);
            // The count is of users passing the filters, not of all users in the group.
            text.setText(shownGroups.get(groupPosition).name + " (" + getChildrenCount(groupPosition) + ")");
            return text;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            CatalogGroup group = shownGroups.get(groupPosition);
            if (group.adapter == null)
                group.adapter = new ContactListAdapter(activity, group.shown, null, addListener, infoListener, addListener, null);
            // A TextView convert view looks like a group header from getGroupView, so it is not
            // reused and the row adapter builds its own view.
            return group.adapter.getView(childPosition, view instanceof TextView ? null : view, parent);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
