package ru.talvovan.app_288000025840.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/** A list of messages that scrolls to its end with the last message's bottom on the list's bottom. */
public class MessageListView extends ListView {
    public MessageListView(Context context) {
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The top the last item gets when the list is scrolled to its end: the list's inner height
     * minus the last item's height (0 when it is not laid out yet).
     */
    public int getYForScrollingToBottom() {
        View last = getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1
                ? getChildAt(getChildCount() - 1) : null;
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        return last == null ? 0 : Math.max(0, inner - last.getHeight());
    }
}
