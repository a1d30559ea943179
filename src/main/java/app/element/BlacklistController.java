/*
 * Keeps the blacklist screen in step with the server: each resume and each change event of the
 * blacklist module re-fetches the list, and the rows are redrawn from it. attachViews has to run
 * before the first reload finishes, because showList reads the views it stores. No action edits
 * users directly. A row's remove item and "clear list" only call AppUtils.setBlacklisted, and the
 * visible list changes when the resulting event causes another load.
 */
package app.element;

import android.graphics.Point;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import account.AccountType;
import app.adapter.BlacklistUserAdapter;
import app.animation.AsyncTaskBase;
import app.animation.Logger;
import app.animation.PopupMenus;
import app.model.Contact;
import core.AppLog;
import events.Events;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.AppUtils;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

/**
 * The blacklist screen's views: the users in the signed-in user's blacklist (read from the server,
 * api/blacklist), a row's menu to take a user out of it, "clear list" for all of them, the user's
 * info on a tap. Changes go through AppUtils.setBlacklisted; the store's change (message 66 of the
 * blacklist module) reloads the list.
 */
public class BlacklistController {
    private final BaseActivity activity;
    /**
     * Handed to the adapter in attachViews. load refills this same instance with clear and addAll
     * and then notifies the adapter, so the instance itself is never replaced.
     */
    private final ArrayList<Element> users = new ArrayList<Element>();
    private BlacklistUserAdapter adapter;
    private LinearLayout clearListLayout, noUsersTotalLayout;
    private TextView noUsersCaptionText;
    private ListView usersListView;
    /**
     * False until a load succeeds and never reset after that. A later failed load therefore keeps
     * the last loaded rows, and the failure caption appears only when no load has succeeded yet.
     */
    private boolean loaded;

    public BlacklistController(BaseActivity activity) {
        this.activity = activity;
    }

    public void attachViews(LinearLayout mainLayout, LinearLayout clearListLayout, TextView clearListCaptionText,
                            ListView usersListView, LinearLayout noUsersTotalLayout, LinearLayout noUsersCaptionLayout,
                            TextView noUsersCaptionText) {
        this.clearListLayout = clearListLayout;
        this.usersListView = usersListView;
        this.noUsersTotalLayout = noUsersTotalLayout;
        this.noUsersCaptionText = noUsersCaptionText;
        clearListCaptionText.setText("Очистить список");
        // Starts as the loading caption; showList changes it once loaded becomes true.
        noUsersCaptionText.setText("Загрузка...");
        // One listener serves two of the adapter's callbacks (it is passed twice below). The
        // tapped view's tag must be the row's Element; a tag of any other type is ignored.
        View.OnClickListener info = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof Element)
                    BaseActivity.showInfo(BlacklistController.this.activity, (Element) v.getTag());
            }
        };
        // The third listener opens the row's menu, anchored at the tapped view.
        adapter = new BlacklistUserAdapter(activity, users, info, info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof Element)
                    showUserMenu((Element) v.getTag(), v);
            }
        });
        usersListView.setAdapter(adapter);
        clearListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear();
            }
        });
        // First draw: users is still empty and loaded false, so the placeholder with the loading
        // caption shows.
        showList();
    }

    private void showList() {
        boolean empty = users.isEmpty();
        // The clear action and the list show only when there are rows; otherwise only the
        // placeholder shows, whose text depends on loaded rather than on emptiness alone.
        clearListLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        usersListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        noUsersTotalLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        noUsersCaptionText.setText(loaded ? "Черный список пуст" : "Загрузка...");
        adapter.notifyDataSetChanged();
    }

    private void showUserMenu(final Element user, View anchor) {
        ArrayList<PopupMenus.Item> items = new ArrayList<PopupMenus.Item>();
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_info", "Информация о пользователе",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseActivity.showInfo(activity, user);
                    }
                }));
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_delete", "Убрать из черного списка",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only asks the store to unblacklist; the row stays until the change
                        // message triggers a reload.
                        AppUtils.setBlacklisted(user.getId(), false);
                    }
                }));
        Point size = activity.getScreenSize();
        PopupMenus.show(items, activity, anchor, size.x, size.y, activity.isLandscape(), activity.isTablet(), false);
    }

    private void confirmClear() {
        // An empty list opens no dialog.
        if (users.isEmpty())
            return;
        ConfirmDialog dialog = new ConfirmDialog("Черный список", "Убрать всех пользователей из черного списка?", 2, -1);
        DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onResult(ConfirmDialog d, int button) {
                // Only button 2 clears; every other result leaves the list as it is.
                if (button != 2)
                    return;
                // Iterates over a copy, so any change made to users while these calls run cannot
                // break the loop; each user gets its own setBlacklisted call.
                for (Element user : new ArrayList<Element>(users))
                    AppUtils.setBlacklisted(user.getId(), false);
            }
        }, false);
    }

    /** Reads the blacklist (ids and names) from the server. */
    private void load() {
        new AsyncTaskBase() {
            // Rows are collected here and copied into users only in onPostExecute, so a failed
            // fetch never leaves half a list on screen.
            final ArrayList<Element> loadedUsers = new ArrayList<Element>();
            boolean ok;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Expects an object with a "blacklist" array of {id, name}. A missing array, a
                    // non-numeric id or a failed request throws and lands in the catch with ok
                    // still false; a missing name becomes an empty string through optString.
                    JSONArray list = new JSONObject(AccountType.send(AppLog.buildUrl("blacklist"), null)).getJSONArray("blacklist");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject json = list.getJSONObject(i);
                        loadedUsers.add(new Contact(json.getInt("id"), json.optString("name")));
                    }
                    // Set only after every entry has parsed, so an error midway discards all of
                    // them.
                    ok = true;
                } catch (Exception e) {
                    Logger.warn("BLACKLIST", "cannot load the blacklist: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The screen may be gone by the time the request returns; then no view is touched.
                if (!BaseActivity.isAlive(activity))
                    return;
                if (ok) {
                    users.clear();
                    users.addAll(loadedUsers);
                    loaded = true;
                }
                showList();
                // Shows the failure text only if no load has ever succeeded; it overrides the
                // loading caption that showList just set.
                if (!loaded)
                    noUsersCaptionText.setText("Не удалось загрузить черный список");
            }
        }.execute();
    }

    public void onStart() {
    }

    public void onResume() {
        // Each resume reloads, so changes made elsewhere show up on return.
        load();
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Message 66 of the blacklist's store (a user added or taken out): reads the list again. */
    public boolean handleMessage(Message message) {
        // Only change events whose module id is the blacklist's trigger a reload; the result is
        // false in every case.
        if (message.what == 66 && message.obj instanceof Events.Event
                && ((Events.Event) message.obj).getModuleId() == AppUtils.getBlacklistModuleId()) {
            load();
        }
        return false;
    }
}
