package app.animation;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The live status area of a screen: a text in a scroll view that is cut to a few lines when
 * collapsed and grows up to a maximum height when expanded; a button below toggles it.
 */
public class LiveStatusHelper {
    /** The lines shown while collapsed. */
    public static final int COLLAPSED_LINES = 3;

    public static class LiveStatusResult {
        public final boolean expanded;
        /** The text fits collapsed (or there is none): the area cannot expand. */
        public final boolean collapsed;

        public LiveStatusResult(boolean expanded, boolean collapsed) {
            this.expanded = expanded;
            this.collapsed = collapsed;
        }
    }

    /**
     * Shows text (or hides the area for null or empty text) within width and maxHeight, border
     * pixels of padding; the button shows (and calls toggle) only when the text is longer than the
     * collapsed lines.
     */
    public static LiveStatusResult updateLiveStatus(ScrollView scroll, LinearLayout layout, TextView textView,
                                                    RelativeLayout buttonLayout, ImageView buttonImage,
                                                    SpannableStringBuilder text, boolean enabled, int width,
                                                    int maxHeight, int border, boolean expanded,
                                                    View.OnClickListener toggle) {
        if (layout == null || textView == null || text == null || text.length() == 0 || !enabled) {
            if (layout != null)
                layout.setVisibility(View.GONE);
            return new LiveStatusResult(false, true);
        }
        layout.setVisibility(View.VISIBLE);
        layout.setPadding(border, border, border, border);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setText(text);
        int textWidth = Math.max(1, width - 2 * border);
        textView.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        boolean longText = textView.getLineCount() > COLLAPSED_LINES;
        if (!longText)
            expanded = false;
        if (!expanded && longText)
            textView.setMaxLines(COLLAPSED_LINES);
        if (scroll != null) {
            ViewGroup.LayoutParams lp = scroll.getLayoutParams();
            if (lp != null) {
                lp.height = expanded && textView.getMeasuredHeight() > maxHeight ? maxHeight
                        : ViewGroup.LayoutParams.WRAP_CONTENT;
                scroll.setLayoutParams(lp);
            }
        }
        if (buttonLayout != null) {
            buttonLayout.setVisibility(longText ? View.VISIBLE : View.GONE);
            buttonLayout.setOnClickListener(longText ? toggle : null);
        }
        if (buttonImage != null)
            buttonImage.setRotation(expanded ? 180f : 0f);
        return new LiveStatusResult(expanded, !longText);
    }
}
