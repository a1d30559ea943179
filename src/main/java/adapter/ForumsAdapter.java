/*
 * Binds each entry of the items list to a forum_one_item row. An entry is an Element, a
 * WebService, or an ItemEntry wrapping one of them. getItem unwraps the wrapper, so getView and
 * callers always deal with the entity itself. Elements show unread and important counts and a
 * pinned mark from CounterUtil, with a title colour based on subscription; web services show only
 * their title. The two listeners are shared by all rows and tell rows apart by the tag.
 */
package adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import counter.CounterUtil;
import counters.ServiceCheck;
import model.Element;
import model.WebService;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * The forums list's rows: the title, the unread and important counts, the pinned mark and the menu
 * button. Row and button carry the tag "forumId;type" that the click listeners read.
 */
public class ForumsAdapter extends BaseAdapter {
    /** A row: the entity shown (an Element or a WebService) and what else the row needs. */
    public static class ItemEntry {
        public Object entity;
        /**
         * Not read by this adapter.
         */
        public Object extra;

        public ItemEntry(Object entity, Object extra) {
            this.entity = entity;
            this.extra = extra;
        }
    }

    private final BaseActivity activity;
    private final ArrayList<Object> items;
    private final View.OnClickListener rowClick;
    private final View.OnClickListener menuClick;

    public ForumsAdapter(BaseActivity activity, ArrayList<Object> items, View.OnClickListener rowClick,
                         View.OnClickListener menuClick, Object owner) {
        this.activity = activity;
        // The caller's list is held by reference, so the caller's changes appear after
        // notifyDataSetChanged.
        this.items = items;
        this.rowClick = rowClick;
        this.menuClick = menuClick;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** The row's entity (not its ItemEntry). */
    @Override
    public Object getItem(int position) {
        Object o = items.get(position);
        // Entries may be stored bare or wrapped, and both give the same entity here.
        return o instanceof ItemEntry ? ((ItemEntry) o).entity : o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.forum_one_item, parent, false);
        TextView title = (TextView) row.findViewById(R.id.forumOneItemTitle);
        TextView counter = (TextView) row.findViewById(R.id.forumOneItemCounter);
        ImageView pinned = (ImageView) row.findViewById(R.id.forumOneItemPinnedImage);
        View menu = row.findViewById(R.id.forumOneItemPopupMenuBtn);
        Object entity = getItem(position);
        String tag;
        if (entity instanceof Element) {
            Element e = (Element) entity;
            // Example: forum id 12 of type 3 gives the tag "12;3".
            tag = String.format("%d;%d", e.getForumId(), e.getType());
            title.setText(e.name);
            int unread = CounterUtil.getUnreadCount(e);
            int important = CounterUtil.getImportantCount(e);
            counter.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // Example: 5 unread with 2 important shows "5 (!2)" in red; with 0 important it shows
            // "5" in dark gray. With 0 unread the counter is hidden even if some are important.
            counter.setText(important > 0 ? unread + " (!" + important + ")" : String.valueOf(unread));
            counter.setTextColor(important > 0 ? Color.RED : Color.DKGRAY);
            pinned.setVisibility(CounterUtil.isPinned(e) ? View.VISIBLE : View.GONE);
            // Black when ServiceCheck reports a subscription or the element is joined, gray
            // otherwise.
            title.setTextColor(ServiceCheck.isSubscribed(e) || e.isJoinedBy() ? Color.BLACK : Color.GRAY);
        } else {
            // Any entity that is not an Element is cast to WebService, so any other type throws
            // ClassCastException. Its tag comes from the service's element.
            WebService s = (WebService) entity;
            tag = String.format("%d;%d", s.element.getForumId(), s.element.getType());
            title.setText(s.getTitle());
            title.setTextColor(Color.BLACK);
            // Hidden explicitly because a recycled row may have shown an Element's counter and
            // pin.
            counter.setVisibility(View.GONE);
            pinned.setVisibility(View.GONE);
        }
        row.setTag(tag);
        menu.setTag(tag);
        row.setOnClickListener(rowClick);
        menu.setOnClickListener(menuClick);
        return row;
    }
}
