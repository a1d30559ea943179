/*
 * Offers flag colours for a mark in a popup and saves the chosen one on the stored mark. The
 * listener passes the menu fragment's activity and refresher to chooseFlag, which can also be
 * called directly.
 */
package app.contacts;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.element.ElementMarksController;
import app.favorites.FavoriteStore;
import app.animation.PopupMenus;
import ru.talvovan.app_288000025840.BaseActivity;

/** Part of MessageMenuListener: "Установить флажок" offers the flag colours; the choice is saved on the mark. */
class FlagClickListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final FavoriteStore.MarkInfo mark;
    final View anchor;

    FlagClickListener(MessageMenuListener menu, FavoriteStore.MarkInfo mark, View anchor) {
        this.menu = menu;
        this.mark = mark;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View v) {
        chooseFlag(menu.fragment.getMainActivity(), mark, anchor, menu.fragment.refresher());
    }

    /** The flags 1..7 and "Без флажка" (0) as a popup at anchor; done runs after a flag is saved. */
    static void chooseFlag(BaseActivity activity, final FavoriteStore.MarkInfo markInfo, View anchor, final Runnable done) {
        // Without an activity or an identified mark, no popup is shown.
        if (activity == null || markInfo == null || markInfo.markId == null)
            return;
        ArrayList<PopupMenus.Item> items = new ArrayList<>();
        // One item per FLAG_NAMES entry; entry 0 is captioned "Без флажка" instead of its own
        // name.
        for (int flag = 0; flag < ElementMarksController.FLAG_NAMES.length; flag++) {
            final int chosen = flag;
            String caption = flag == 0 ? "Без флажка" : ElementMarksController.FLAG_NAMES[flag];
            items.add(new PopupMenus.Item("@drawable;vmg_empty;" + ElementMarksController.getFlagDrawableName(flag, false),
                    caption, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The mark is looked up again in the store when tapped, so the flag
                            // goes onto the stored mark. If the mark is gone by then, nothing is
                            // saved and done does not run.
                            FavoriteStore.MarkInfo m = FavoriteStore.findMark(markInfo.markId.type, markInfo.markId.id);
                            if (m == null)
                                return;
                            m.flag = chosen;
                            FavoriteStore.saveMark(m);
                            if (done != null)
                                done.run();
                        }
                    }));
        }
        Point pt = activity.getScreenSize();
        // The popup is placed using the screen size and the activity's top and bottom offsets.
        PopupMenus.show(items, activity, anchor, pt.x, pt.y, activity.getTopOffset(), activity.getBottomOffset(), false);
    }
}
