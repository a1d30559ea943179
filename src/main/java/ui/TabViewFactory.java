package ui;

import android.widget.LinearLayout;

/** Builds the view of one tab of a tab strip from its label. */
public interface TabViewFactory {
    LinearLayout createTabView(String label, boolean selected);
}
