package app.animation;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/** The app's pop-up menus: a column of icon + caption rows next to the view that opened it. */
public class PopupMenus {
    public static class MenuItem2 {
        /** "@drawable;mask;icon": the last name is the icon. */
        public final String icon;
        public final String caption;
        public final View.OnClickListener listener;

        public MenuItem2(String icon, String caption, View.OnClickListener listener) {
            this.icon = icon;
            this.caption = caption;
            this.listener = listener;
        }
    }

    /** The menu on screen, if any. */
    private static PopupWindow current;

    public static PopupWindow getCurrent() {
        return current;
    }

    /**
     * Shows items under anchor, at most the screen's height (height less the top and bottom insets);
     * a tap on a row closes the menu and runs its listener. fromBottom opens it above the anchor.
     */
    public static PopupWindow show(List<MenuItem2> items, Activity activity, View anchor, int width, int height,
                                   int topInset, int bottomInset, boolean fromBottom) {
        if (items == null || items.isEmpty() || activity == null || anchor == null)
            return null;
        final LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFFFFFFF);
        final PopupWindow popup = new PopupWindow(column, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        int pad = ViewUtils.dpToPx(12, activity);
        for (final MenuItem2 item : items) {
            TextView row = new TextView(activity);
            row.setText(item.caption);
            row.setTextColor(0xFF000000);
            row.setPadding(pad, pad, pad, pad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(pad);
            String name = item.icon == null ? "" : item.icon.substring(item.icon.lastIndexOf(';') + 1);
            Drawable icon = ResourceUtils.getDrawableByName("@drawable;" + name);
            if (icon != null) {
                int size = ViewUtils.dpToPx(24, activity);
                icon.setBounds(0, 0, size, size);
                row.setCompoundDrawables(icon, null, null, null);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (item.listener != null)
                        item.listener.onClick(v);
                }
            });
            column.addView(row);
        }
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOutsideTouchable(true);
        int maxHeight = height - topInset - bottomInset;
        column.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (maxHeight > 0 && column.getMeasuredHeight() > maxHeight)
            popup.setHeight(maxHeight);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (current == popup)
                    current = null;
            }
        });
        ru.talvovan.app_288000025840.BaseActivity.dismissPopup(current);
        current = popup;
        if (fromBottom)
            popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.END, 0, bottomInset);
        else
            popup.showAsDropDown(anchor);
        return popup;
    }
}
