package app.element;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ui.TabViewFactory;

/**
 * A row of tabs in a horizontal scroll view: each tab is a view made by a TabViewFactory, tagged
 * with its label; the selected tab gets the active colour, the others the inactive one.
 */
public class TabStripController {
    private String name;
    private Activity activity;
    private LinearLayout strip;
    private HorizontalScrollView scroll;
    private int activeColor;
    private int inactiveColor;
    private final ArrayList<String> tags = new ArrayList<String>();
    private final ArrayList<View> views = new ArrayList<View>();
    private int current = -1;

    public void init(String name, Activity activity, LinearLayout strip, HorizontalScrollView scroll, int rows,
                     int activeColor, int inactiveColor) {
        this.name = name;
        this.activity = activity;
        this.strip = strip;
        this.scroll = scroll;
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
    }

    public void addTab(String label, View.OnClickListener listener, TabViewFactory factory) {
        LinearLayout view = factory.createTabView(label, tags.isEmpty());
        if (view == null)
            return;
        view.setTag(label);
        view.setOnClickListener(listener);
        tags.add(label);
        views.add(view);
        if (strip != null)
            strip.addView(view);
        paint();
    }

    /** Gives each tab an equal share of the strip's width (at least its own width). */
    public void invalidateTabsWidth() {
        if (views.isEmpty() || activity == null)
            return;
        int width = scroll != null && scroll.getWidth() > 0 ? scroll.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        int share = width / views.size();
        for (View v : views) {
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            v.setMinimumWidth(Math.max(share, v.getMeasuredWidth()));
        }
    }

    public void selectTab(int index) {
        if (index < 0 || index >= views.size())
            return;
        current = index;
        paint();
        if (scroll != null)
            scroll.smoothScrollTo(views.get(index).getLeft(), 0);
    }

    public String getCurrentTabTag() {
        return current < 0 ? null : tags.get(current);
    }

    public void setCurrentTabByTag(String tag) {
        selectTab(tags.indexOf(tag));
    }

    private void paint() {
        for (int i = 0; i < views.size(); i++)
            views.get(i).setBackgroundColor(i == current ? activeColor : inactiveColor);
    }

    /** The view of the tab at index, or null. */
    public View getTabView(int index) {
        return index < 0 || index >= views.size() ? null : views.get(index);
    }

    /** Adds a tab; a disabled tab is shown (dimmed unless opaque) but takes no clicks. */
    public void addTabWithOptions(String label, View.OnClickListener listener, TabViewFactory factory,
                                  boolean disabled, boolean opaque) {
        addTab(label, disabled ? null : listener, factory);
        View view = getTabView(tags.indexOf(label));
        if (view != null && disabled && !opaque)
            view.setAlpha(0.3f);
    }
}
