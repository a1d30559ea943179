/*
 * Reads every row of the local notifications table on each load, groups the rows by their tab
 * column into insertion-ordered lists, and shows one ViewPager2 page per group. TabLayoutMediator
 * labels the tabs from the same tabs list. The visited page indices are kept in a history list:
 * the page callback appends to it and onBackPressed pops it. The history round-trips through
 * saveState as a semicolon-joined string that the constructor parses back. attachViews must run
 * before start, which uses the pager and the tab strip, and a reload refills the groups and tabs
 * in place and then notifies the page adapter.
 */
package app.element;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.animation.BundleUtils;
import app.animation.ViewUtils;
import core.AppLog;
import listener.ElementClickListener;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import storage.LocalDatabase;
import util.StringUtils;

/**
 * The user's notifications (the local table "notifications", filled by the sync), one pager page
 * per tab group; a tap opens the notification's element; Back walks back through the pages seen.
 */
public class NotificationsController {
    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    public interface ScreenWidthProvider {
        int getScreenWidth();
    }

    /** One notification. */
    public static class Item {
        /**
         * Used both as the key for ChatFactory.getAll and as the type of an Element built as a
         * fallback.
         */
        public final int kind;
        public final int elementId;
        public final String title;
        public final String text;
        public final long time;

        Item(int kind, int elementId, String title, String text, long time) {
            this.kind = kind;
            this.elementId = elementId;
            this.title = title;
            this.text = text;
            this.time = time;
        }
    }

    private final BaseActivity activity;
    private final int contentId;
    private final ElementClickListener listener;
    private final FragmentManagerProvider fragmentManagerProvider;
    private final ScreenWidthProvider screenWidthProvider;
    /**
     * Holds the name of the selected tab. It is updated on every page change and saved with the
     * state; it starts as "" when none is given.
     */
    private String notificationType;
    /**
     * Page indices in visit order, with the last entry being the page shown. Consecutive
     * duplicates are never added by the page callback.
     */
    private final ArrayList<Integer> history = new ArrayList<Integer>();
    /**
     * Insertion order keeps the tabs in the order each tab value first appears in the newest-first
     * query.
     */
    private final LinkedHashMap<String, List<Item>> groups = new LinkedHashMap<String, List<Item>>();
    private final ArrayList<String> tabs = new ArrayList<String>();
    private ViewPager2 pager;
    private TabLayout tabLayout;
    /**
     * Set only by onBackPressed, so that the page callback does not push back the page it is
     * returning to. The callback clears it on the next selection.
     */
    private boolean goingBack = false;
    private final PageAdapter adapter = new PageAdapter();

    public NotificationsController(BaseActivity activity, String notificationType, String pagerHistory, int contentId,
                                   ElementClickListener listener, FragmentManagerProvider fragmentManagerProvider,
                                   ScreenWidthProvider screenWidthProvider) {
        this.activity = activity;
        this.notificationType = StringUtils.orDefault(notificationType, "");
        this.contentId = contentId;
        this.listener = listener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.screenWidthProvider = screenWidthProvider;
        // Parses saved text such as "0;2;" into [0, 2]. Parts that are not numbers or are negative
        // become -1 and are dropped.
        StringUtils.SplitIterator it = new StringUtils.SplitIterator(pagerHistory);
        while (!it.isExhausted()) {
            int page = StringUtils.parseIntOr(it.nextPart(";"), -1);
            if (page >= 0)
                history.add(page);
        }
    }

    /** The views the controller fills: the pager and its tab strip (the others are not used here). */
    public void attachViews(View header, View caption, View emptyView, View progress, View footer, ViewPager2 pager, TabLayout tabLayout) {
        this.pager = pager;
        this.tabLayout = tabLayout;
    }

    /** Loads the notifications and shows the saved page, or the tab of the notification type. */
    public void start() {
        load();
        pager.setAdapter(adapter);
        new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(tabs.get(position));
            }
        }).attach();
        applyTabMode();
        // A saved history wins. Otherwise the tab named by notificationType is chosen, and an
        // unknown name (indexOf -1) falls back to page 0.
        int page = history.isEmpty() ? Math.max(0, tabs.indexOf(notificationType)) : history.get(history.size() - 1);
        // Clamps a saved index that now exceeds the tab count. load always leaves at least one
        // tab, so the result is never below 0.
        page = Math.min(page, tabs.size() - 1);
        // Seeds the history so that Back has a base page and onBackPressed can tell when there is
        // nothing left to return to.
        if (history.isEmpty())
            history.add(page);
        pager.setCurrentItem(page, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Forward moves are pushed only when they differ from the top. For example, with
                // [0, 2], swiping to 1 gives [0, 2, 1], and selecting 1 again adds nothing.
                if (!goingBack && (history.isEmpty() || history.get(history.size() - 1) != position))
                    history.add(position);
                goingBack = false;
                // Keeps the type in step with the visible tab, so that saveState and
                // getStateDescription report it.
                notificationType = tabs.get(position);
            }
        });
    }

    /** Groups the stored notifications by tab, newest first; one empty page when there are none. */
    private void load() {
        groups.clear();
        // The id column breaks ties between rows stored with the same time, so the order within a
        // tab stays stable.
        Cursor c = LocalDatabase.getDatabase().rawQuery(
                "SELECT tab, kind, element_id, title, text, time FROM notifications ORDER BY time DESC, id DESC", null);
        try {
            while (c.moveToNext()) {
                List<Item> list = groups.get(c.getString(0));
                if (list == null) {
                    list = new ArrayList<Item>();
                    groups.put(c.getString(0), list);
                }
                list.add(new Item(c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getLong(5)));
            }
        } finally {
            c.close();
        }
        // Adds one empty group when the table has no rows, so the pager still has a page on which
        // to show the "no notifications" row.
        if (groups.isEmpty())
            groups.put("Уведомления", new ArrayList<Item>());
        tabs.clear();
        tabs.addAll(groups.keySet());
    }

    /** Fixed tabs while they fit the screen's width (100 dp each), else scrollable. */
    private void applyTabMode() {
        // The width each tab needs is the pixel width of 100 dp times the tab count; when that sum
        // exceeds the screen width the tabs scroll.
        int needed = tabs.size() * ViewUtils.dpToPx(100, activity);
        tabLayout.setTabMode(needed > screenWidthProvider.getScreenWidth() ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
    }

    /** Back: the page seen before this one; false when there is none. */
    public boolean onBackPressed() {
        // A single entry is the page already shown, so Back is left to the caller.
        if (history.size() <= 1)
            return false;
        history.remove(history.size() - 1);
        goingBack = true;
        // With [0, 2, 1] this pops 1 and shows 2, and goingBack stops the callback from pushing 2
        // a second time.
        pager.setCurrentItem(history.get(history.size() - 1), false);
        return true;
    }

    /**
     * Re-queries every group, not only the visible one, and the adapter change lets the tabs
     * follow a changed group list.
     */
    public void reloadCurrentPage() {
        load();
        adapter.notifyDataSetChanged();
    }

    /** The sync brought new data (message 3, arg1 1): the pages are loaded again. */
    public boolean handleMessage(Message msg) {
        // Returns false even after reloading, so other handlers also see the message.
        if (msg.what == 3 && msg.arg1 == 1)
            reloadCurrentPage();
        return false;
    }

    public void onNewIntent(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("talvovan_notification_type");
        // Jumps only when the intent names a tab that exists now. The page callback then records
        // the jump in the history.
        int page = type == null ? -1 : tabs.indexOf(type);
        if (page >= 0)
            pager.setCurrentItem(page, false);
    }

    public void onConfigurationChanged() {
        applyTabMode();
    }

    /**
     * Gives text such as "type=X;page=1;history=0;1;", with page -1 before the pager is attached.
     */
    public String getStateDescription() {
        return String.format(Locale.ROOT, "type=%s;page=%d;history=%s", notificationType,
                pager == null ? -1 : pager.getCurrentItem(), historyText());
    }

    /**
     * Each index is followed by ';', which is the form the constructor splits on.
     */
    private String historyText() {
        StringBuilder sb = new StringBuilder();
        for (int page : history)
            sb.append(page).append(';');
        return sb.toString();
    }

    /**
     * The history string under this key is the pagerHistory value the constructor expects when the
     * screen is rebuilt.
     */
    public void saveState(Bundle outState) {
        BundleUtils.putString(outState, "talvovan_notification_type", notificationType);
        BundleUtils.putString(outState, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", historyText());
    }

    /** The element a notification is about: the synced one, else one made from the notification. */
    private static Element elementOf(Item item) {
        // Linear search of the synced elements of the notification's kind for a matching id. When
        // none matches, a minimal Element is built from the kind, id and title.
        for (Element e : ChatFactory.getAll(item.kind)) {
            if (e.id == item.elementId)
                return e;
        }
        return new Element(item.kind, item.elementId, item.title);
    }

    /**
     * Each pager page is a ListView created in code, and every page gets the same contentId as its
     * view id.
     */
    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return tabs.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ListView list = new ListView(activity);
            list.setId(contentId);
            list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            list.setBackgroundColor(Color.WHITE);
            return new RecyclerView.ViewHolder(list) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The list is looked up when the page is bound, so after a reload a rebound page shows
            // the new data. The click listener keeps this same list.
            final List<Item> items = groups.get(tabs.get(position));
            ListView list = (ListView) holder.itemView;
            list.setAdapter(new ItemAdapter(items));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                    // The row index points into the items list; the placeholder row is disabled,
                    // so clicks arrive only when items exist.
                    if (listener != null)
                        listener.onElementClick(elementOf(items.get(row)), 0);
                }
            });
        }
    }

    private class ItemAdapter extends BaseAdapter {
        private final List<Item> items;

        ItemAdapter(List<Item> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // Reports one row for an empty list, so that the placeholder text can be shown.
            return Math.max(1, items.size());
        }

        @Override
        public Object getItem(int position) {
            return items.isEmpty() ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Makes the placeholder row unclickable; real rows are all enabled.
            return !items.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(activity);
            view.setTextColor(Color.BLACK);
            view.setPadding(24, 20, 24, 20);
            if (items.isEmpty()) {
                view.setText("Уведомлений нет");
                return view;
            }
            Item item = items.get(position);
            // The stored time is converted by AppLog.fromStoredTime and then formatted as
            // day.month.year hours:minutes in the device locale.
            String when = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(AppLog.fromStoredTime(item.time));
            view.setText(item.title + "\n" + item.text + "\n" + when);
            return view;
        }
    }
}
