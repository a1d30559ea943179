/*
 * Builds and shows the popup menu for a message whose view is tagged with an AppLog.ItemRef. It
 * looks up the item's favorite mark and its position in the fragment's list, and uses them to
 * decide which entries to offer. Each entry gets its own listener holding this object, so those
 * listeners can reach the fragment and activity later.
 */
package app.contacts;

import android.graphics.Point;
import android.view.View;

import app.element.ElementMarksController;

import core.AppLog;

import app.favorites.FavoriteStore;

import app.animation.PopupMenus;

import ru.talvovan.app_288000025840.BaseActivity;

import java.util.ArrayList;

class MessageMenuListener implements View.OnClickListener {
	final MessagesFragment fragment;
	final BaseActivity activity;
	
	MessageMenuListener(MessagesFragment fragment, BaseActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Object tag = view.getTag();
		// Views without an ItemRef tag, and null views, open no menu.
		if (tag != null) {
			if (tag instanceof AppLog.ItemRef) {
				FavoriteStore.MarkInfo mark;
				AppLog.ItemRef item = (AppLog.ItemRef) tag;
				// Counts as marked only when the lookup found a mark with a non-null id and a
				// positive type or id; otherwise mark may still be null or partial and is passed
				// on as is.
				boolean marked = (mark = FavoriteStore.getMarkInfo(new FavoriteStore.FavoriteQuery(new AppLog.ElementId(item.type, item.id), "msgs_with_user"))) != null && mark.found && mark.marked && mark.markId != null && (mark.markId.type > 0 || mark.markId.id > 0);
				int position = fragment.getPosition(item.type, item.id);
				int size = fragment.items.size();
				// A position of -1 (item not in the list) allows neither move; for example, with 3
				// items, position 2 allows only moving up and position 0 only moving down.
				final boolean canMoveUp = position > 0;
				boolean canMoveDown = position >= 0 && position < (size-1);
				ArrayList<PopupMenus.Item> menuItems = new ArrayList<>();
				// The mark-related entries (go to marks, flag, reminder) come first and are
				// offered only for a valid mark, because they read mark.markId.
				if (marked) {
					PopupMenus.Item menuMarks = new PopupMenus.Item("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "К пометке", new MarksClickListener(this, mark));
					String format = String.format("@drawable;vmg_empty;%s", ElementMarksController.getFlagDrawableName(FavoriteStore.getFlag(mark.markId), false));
					PopupMenus.Item menuFlag = new PopupMenus.Item(format, "Установить флажок", new FlagClickListener(this, mark, view));
					String format2 = String.format("@drawable;vmg_empty;%s", FavoriteStore.hasReminder(mark.markId) ? "vmg_clock_color" : "vmg_clock_empty");
					PopupMenus.Item menuReminder = new PopupMenus.Item(format2, "Установить напоминание", new ReminderClickListener(this, mark));
					menuItems.add(menuMarks);
					menuItems.add(menuFlag);
					menuItems.add(menuReminder);
				}
				if (canMoveUp) {
					PopupMenus.Item menuItem = new PopupMenus.Item("@drawable;vmg_empty;vmg_more_btn_up", "Подвинуть выше", new MoveUpListener(this, item));
					menuItems.add(menuItem);
				}
				if (canMoveDown) {
					PopupMenus.Item menuItem = new PopupMenus.Item("@drawable;vmg_empty;vmg_more_btn_down", "Подвинуть ниже", new MoveDownListener(this, item));
					menuItems.add(menuItem);
				}
				// The remove entry is always added last; its confirmation callback handles a null
				// or empty mark by removing the plain favorite instead.
				PopupMenus.Item menuItem = new PopupMenus.Item("@drawable;vmg_empty;vmg_favorites_star_standard", "Удалить из избранного", new FavoriteRemoveListener(this, mark, item));
				menuItems.add(menuItem);
				BaseActivity _activity = fragment.getMainActivity();
				Point pt = _activity.getScreenSize();
				// The screen size and the activity's top and bottom offsets bound where the popup
				// may be placed.
				PopupMenus.show(menuItems, _activity, view, pt.x, pt.y, _activity.getTopOffset(), _activity.getBottomOffset(), false);
			}
		}
	}
}
