package app.animation;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import android.graphics.Color;
import android.widget.ImageView;
import java.util.ArrayList;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/** The app's pop-up menus: a column of icon + caption rows next to the view that opened it. */
public class PopupMenus {
    public static class Item {
        public final String icon;
        public final String caption;
        public final boolean opensSubmenu;
        public final boolean disabled;
        public final View.OnClickListener listener;
        /** Whether the row belongs to the rows above it; separatorAbove: a line is drawn above it. */
        public boolean sameGroup = true;
        public boolean separatorAbove;

        public Item(String icon, String caption, View.OnClickListener listener) {
            this(icon, caption, false, false, false, false, false, false, listener);
        }

        /** The flags: checkable, checked, opens a submenu, disabled, separator above, bold. */
        public Item(String icon, String caption, boolean checkable, boolean checked, boolean opensSubmenu,
                    boolean disabled, boolean separator, boolean bold, View.OnClickListener listener) {
            this.icon = icon;
            this.caption = caption;
            this.opensSubmenu = opensSubmenu;
            this.disabled = disabled;
            this.separatorAbove = separator;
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
    public static PopupWindow show(List<Item> items, Activity activity, View anchor, int width, int height,
                                   int topInset, int bottomInset, boolean fromBottom) {
        if (items == null || items.isEmpty() || activity == null || anchor == null)
            return null;
        final PopupWindow popup = menuWindow(items, activity);
        View column = popup.getContentView();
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

    /**
     * The menu's window: a row per item (icon and caption, a line above a row that starts a group); a tap
     * closes the menu, unless the row opens a submenu, and runs the item's listener.
     */
    private static PopupWindow menuWindow(List<Item> items, Activity activity) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        int pad = ViewUtils.dpToPx(8, activity);
        final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (final Item item : items) {
            LinearLayout row = new LinearLayout(activity);
            row.setId(R.id.contextMenuItemLayoutTotalLayout);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad * 2, pad);
            if (item.separatorAbove) {
                LayerDrawable line = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.LTGRAY), new ColorDrawable(Color.WHITE)});
                line.setLayerInset(1, 0, ViewUtils.dpToPx(1, activity), 0, 0);
                row.setBackground(line);
            }
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(iconOf(item.icon));
            int size = ViewUtils.dpToPx(24, activity);
            row.addView(icon, new LinearLayout.LayoutParams(size, size));
            TextView caption = new TextView(activity);
            caption.setText(item.caption);
            caption.setTextColor(Color.BLACK);
            caption.setPadding(pad, 0, 0, 0);
            ViewUtils.applyStyle(caption);
            row.addView(caption);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.disabled)
                        return;
                    if (!item.opensSubmenu)
                        popup.dismiss();
                    if (item.listener != null)
                        item.listener.onClick(v);
                }
            });
            list.addView(row);
        }
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        return popup;
    }

    /** The last drawable named in "@drawable;a;b". */
    static Drawable iconOf(String spec) {
        if (spec == null)
            return null;
        String name = spec.substring(spec.lastIndexOf(';') + 1);
        return ResourceUtils.getDrawableByName("@drawable;" + name);
    }

    /**
     * Shows the items next to anchor within the screen (maxX x maxY, keeping top and bottom clear).
     * A submenu (nested) opens over the menu that is open.
     */
    public static void show(ArrayList<Item> items, BaseActivity activity, View anchor, int maxX, int maxY,
                            int top, int bottom, boolean nested) {
        show(items, activity, anchor, maxX, maxY, top, bottom, nested, null, null);
    }

    /** Where a menu goes: gravity and position in the root view. */
    public static class PopupPosition {
        public int gravity;
        public int x;
        public int y;
    }

    /** Places a menu of the given size within the root view. */
    public interface PopupPositioner {
        PopupPosition position(View popupView, int menuWidth, int menuHeight, int rootWidth, int rootHeight);
    }

    /** Like show, with a listener for the menu's closing and a positioner (null: below the anchor). */
    public static void show(ArrayList<Item> items, BaseActivity activity, View anchor, int maxX, int maxY,
                            int top, int bottom, boolean nested, PopupWindow.OnDismissListener onDismiss,
                            PopupPositioner positioner) {
        if (items == null || items.isEmpty() || activity == null || anchor == null || !BaseActivity.isAlive(activity))
            return;
        final PopupWindow popup = menuWindow(items, activity);
        View list = popup.getContentView();
        final PopupWindow.OnDismissListener dismissListener = onDismiss;
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (current == popup)
                    current = null;
                if (dismissListener != null)
                    dismissListener.onDismiss();
            }
        });
        if (!nested)
            BaseActivity.dismissPopup(current);
        try {
            if (positioner != null) {
                list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                View root = anchor.getRootView();
                PopupPosition pos = positioner.position(list, list.getMeasuredWidth(), list.getMeasuredHeight(),
                        root.getWidth(), root.getHeight());
                popup.showAtLocation(root, pos.gravity == 0 ? Gravity.TOP | Gravity.START : pos.gravity, pos.x, pos.y);
            } else {
                popup.showAsDropDown(anchor);
            }
            current = popup;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // ---- the contacts tab ----

    /** Like show, for a screen in landscape or on a tablet (the menu then keeps to half the width). */
    public static void show(ArrayList<Item> items, BaseActivity activity, View anchor, int maxX, int maxY,
                            boolean landscape, boolean tablet, boolean nested) {
        if (activity == null)
            return;
        show(items, activity, anchor, landscape || tablet ? maxX / 2 : maxX, maxY, activity.getTopInset(),
                activity.getBottomInset(), nested);
    }
}
