package app.animation;

import android.content.Context;
import android.widget.ListView;

/** The app's look of a list. */
public class ListViewUtils {
    /** No selector flash; with fastScroll the fast scroller for long lists. */
    public static void applyListStyle(ListView listView, Context context, boolean fastScroll) {
        if (listView == null)
            return;
        listView.setCacheColorHint(0);
        listView.setSelector(new android.graphics.drawable.ColorDrawable(0));
        listView.setFastScrollEnabled(fastScroll);
    }
}
