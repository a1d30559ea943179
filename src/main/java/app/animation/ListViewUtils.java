package app.animation;

import android.content.Context;
import android.widget.ListView;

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
}
