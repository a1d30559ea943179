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

    // ---- the attachments of a chat message (MessageListAdapter) ----

    /** Told when the layout has been measured. */
    public interface MeasuredListener {
        void onMeasured(android.view.View v);
    }

    private MeasuredListener measuredListener;

    public void setMeasuredListener(MeasuredListener listener) {
        measuredListener = listener;
    }

    /** The vertical padding above and below the lines, in pixels. */
    public void setPAD_V(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measuredListener != null)
            measuredListener.onMeasured(this);
    }
}
