package ru.talvovan.app_288000025840.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A vertical list of lines (e.g. attached files) of which at most maxLines are shown. */
public class FixedLineNumberLayout extends LinearLayout {
    private int maxLines = Integer.MAX_VALUE;

    public FixedLineNumberLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Shows the first maxLines children only. */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setVisibility(i < maxLines ? VISIBLE : GONE);
    }

    public int getMaxLines() {
        return maxLines;
    }
}
