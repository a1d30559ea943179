/*
 * Measures and places children left to right, wrapping to a new row when the next child would pass
 * the inner width. onMeasure and onLayout apply the same wrap rule, with horizontalOffset between
 * neighbours, verticalOffset between rows and maxLinesCount as a cap, so the rows they count
 * agree. Changing any of these calls requestLayout.
 */
package ru.talvovan.app_288000025840.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out in rows, starting a new row where the next child does not fit. */
public class FlowLayout extends ViewGroup {
    private int verticalOffset = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The gap between rows, in pixels. */
    public void setVerticalOffset(int offset) {
        verticalOffset = offset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // With an unspecified width nothing wraps.
        int maxWidth = mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, widest = 0, rows = 1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The x > 0 test puts a child wider than the row on a row of its own rather than after
            // an empty row. Once rows reaches maxLinesCount, further children stay in the last row
            // past its right edge. E.g. width 100, offset 10 and widths 40, 40, 40 give x of 40,
            // then 90, then 140 > 100, which starts row two.
            if (x > 0 && x + horizontalOffset + w > maxWidth && rows < maxLinesCount) {
                rows++;
                height += rowHeight + verticalOffset;
                x = 0;
                rowHeight = 0;
            }
            // The offset goes only between neighbours, never before the first child of a row.
            x += (x > 0 ? horizontalOffset : 0) + w;
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, h);
        }
        // The loop adds only the rows it leaves, so the height of the last row is added here.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the width actually given in layout, which can differ from the width that was
        // measured.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), rowHeight = 0, rows = 1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + horizontalOffset + w > maxWidth && rows < maxLinesCount) {
                rows++;
                y += rowHeight + verticalOffset;
                x = 0;
                rowHeight = 0;
            }
            if (x > 0)
                x += horizontalOffset;
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    private int horizontalOffset = 0;

    /** The space between the children of a row. */
    public void setHorizontalOffset(int offset) {
        horizontalOffset = offset;
        requestLayout();
    }

    // ---- the mark icons beside a chat message (MessageListAdapter) ----

    /** One row only: the children are not wrapped into further rows. */
    public void setOneLineMode(boolean oneLine) {
        setMaxLinesCount(oneLine ? 1 : Integer.MAX_VALUE);
    }

    private int maxLinesCount = Integer.MAX_VALUE;

    /** At most count rows: children past the last row stay in it. */
    public void setMaxLinesCount(int count) {
        // Values below 1 become 1.
        maxLinesCount = Math.max(1, count);
        requestLayout();
    }
}
