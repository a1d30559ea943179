package app.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import model.Element;

/**
 * A tab's count badge: the layout that blinks while the count is new, its text, the key it is
 * animated under, and the element (or screen) it counts for.
 */
public class TabBadge {
    public View layout;
    public TextView countText;
    public String tag;
    public Element element;
    public Activity activity;
}
