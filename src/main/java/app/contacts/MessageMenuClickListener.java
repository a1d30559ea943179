/*
 * Builds and shows the popup menu for a message's menu button. The message is identified by the
 * ElementId stored as the button's view tag. Its mark state in the "feed_msgs" favorites decides
 * whether the open-mark, flag and reminder items appear. Its position in the fragment's
 * messageList decides the move items, and the remove-from-favorites item is always added. Each
 * item gets its own listener, which keeps a reference back to this object and through it to the
 * fragment.
 */
package app.contacts;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.animation.PopupMenus;
import app.favorites.FavoriteStore;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import app.element.ElementMarksController;

/**
 * Часть ForumFragment
 * нажатие на кнопку в сообщении
 */

class MessageMenuClickListener implements View.OnClickListener
{
    final ForumFragment forum;

    MessageMenuClickListener(ForumFragment forum)
    {
        this.forum = forum;
    }

    @Override
    public void onClick(View anchor)
    {
        // Clicks on views without an ElementId tag do nothing.
        if (anchor == null)
            return;

        Object tag = anchor.getTag();
        if (tag == null || !(tag instanceof AppLog.ElementId))
            return;

        AppLog.ElementId elementId = (AppLog.ElementId) tag;

        FavoriteStore.MarkInfo ms = FavoriteStore.getMarkInfo(
                new FavoriteStore.FavoriteQuery(
                        new AppLog.ElementId(elementId.type, elementId.id), "feed_msgs"));

        // A mark counts as openable only when the lookup found a marked entry whose markId has a
        // positive type or id. The same flag goes to the remove item, which then removes the mark
        // instead of the plain favorite.
        boolean canOpenMark = ms != null && ms.found && ms.marked && ms.markId != null
                && (ms.markId.type > 0 || ms.markId.id > 0);

        ArrayList<PopupMenus.Item> items = new ArrayList<>();

        if (canOpenMark) {

            String selectedMarkIcon = "@drawable;vmg_empty;vmg_main_menu_item_marks_group";
            String selectedMarkText = "Открыть пометку";
            items.add(new PopupMenus.Item(selectedMarkIcon, selectedMarkText,
                    new OpenMarkClickListener(this, ms)));

            // The flag and reminder icons show the mark's current state: the drawable for its
            // current flag, and a colored or empty clock depending on hasReminder.
            String setFlagIcon = String.format("@drawable;vmg_empty;%s",
                    ElementMarksController.getFlagDrawableName(FavoriteStore.getFlag(ms.markId), false));
            String setFlagText = "Установить флажок";
            items.add(new PopupMenus.Item(setFlagIcon, setFlagText,
                    new SetFlagClickListener(this, ms, anchor)));

            String setReminderIcon = String.format("@drawable;vmg_empty;%s",
                    FavoriteStore.hasReminder(ms.markId) ? "vmg_clock_color" : "vmg_clock_empty");
            String setReminderText = "Установить напоминание";
            items.add(new PopupMenus.Item(setReminderIcon, setReminderText,
                    new SetReminderClickListener(this, ms)));
        }

        // Example: with three messages, position 0 offers only the down item, 2 only the up item,
        // and 1 both; a negative position offers neither.
        int position = forum.indexOfMessage(elementId, forum.messageList);
        boolean canUp = position > 0;
        boolean canDown = position >= 0 && position < forum.messageList.size() - 1;

        if (canUp) {
            String upIcon = "@drawable;vmg_empty;vmg_more_btn_up";
            String upText = "Подвинуть выше";
            items.add(new PopupMenus.Item(upIcon, upText,
                    new MoveUpClickListener(this, elementId)));
        }

        if (canDown) {
            String downIcon = "@drawable;vmg_empty;vmg_more_btn_down";
            String downText = "Подвинуть ниже";
            items.add(new PopupMenus.Item(downIcon, downText,
                    new MoveDownClickListener(this, elementId)));
        }

        String delIcon = "@drawable;vmg_empty;vmg_favorites_star_standard";
        String delText = "Удалить из избранного";
        items.add(new PopupMenus.Item(delIcon, delText,
                new RemoveFavoriteClickListener(this, canOpenMark, ms, elementId)));

        // The popup is bounded by the display size and by the activity's top and bottom offsets.
        BaseActivity activity = forum.getMainActivity();
        Point displaySize = activity.getDisplaySize();
        int xMax = displaySize.x;
        int yMax = displaySize.y;

        PopupMenus.show(items, activity, anchor,
                xMax, yMax, activity.getTopOffset(), activity.getBottomOffset(), false);
    }
}
