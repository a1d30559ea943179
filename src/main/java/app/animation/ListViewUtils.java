package app.animation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/** The app's look for lists. */
public class ListViewUtils {
    /** No selector colour and no cache tint; showScrollbar keeps the scroll bar on. */
    public static void setup(ListView list, Context context, boolean showScrollbar) {
        if (list == null)
            return;
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setVerticalScrollBarEnabled(showScrollbar);
    }
}
