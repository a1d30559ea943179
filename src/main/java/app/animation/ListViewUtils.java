package app.animation;

import android.content.Context;
import android.widget.ListView;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/** The app's list style. */
public class ListViewUtils {
    /** No selector flash, no over-scroll glow; fastScroll turns the fast-scroll thumb on. */
    public static void applyStyle(ListView list, Context context, boolean fastScroll) {
        if (list == null)
            return;
        list.setSelector(android.R.color.transparent);
        list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        list.setFastScrollEnabled(fastScroll);
    }

    /** No selector colour and no cache tint; showScrollbar keeps the scroll bar on. */
    public static void setup(ListView list, Context context, boolean showScrollbar) {
        if (list == null)
            return;
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setVerticalScrollBarEnabled(showScrollbar);
    }

    /** No selector flash; with fastScroll the fast scroller for long lists. */
    public static void applyListStyle(ListView listView, Context context, boolean fastScroll) {
        if (listView == null)
            return;
        listView.setCacheColorHint(0);
        listView.setSelector(new android.graphics.drawable.ColorDrawable(0));
        listView.setFastScrollEnabled(fastScroll);
    }
}
