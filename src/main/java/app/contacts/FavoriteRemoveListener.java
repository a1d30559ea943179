/*
 * Asks for confirmation before removing a message from favorites. The confirmation goes to
 * RemoveMarkCallback, which reads this listener's menu, mark and item.
 */
package app.contacts;

import android.view.View;

import core.AppLog;

import app.favorites.FavoriteStore;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

class FavoriteRemoveListener implements View.OnClickListener {
	final MessageMenuListener menu;
	final FavoriteStore.MarkInfo mark;
	final AppLog.ItemRef item;
	
	FavoriteRemoveListener(MessageMenuListener menu, FavoriteStore.MarkInfo mark, AppLog.ItemRef item) {
		this.menu = menu;
		this.mark = mark;
		this.item = item;
	}
	
	@Override
	public void onClick(View v) {
		// Button id 2 given here is the id RemoveMarkCallback checks before it removes anything.
		ConfirmDialog dialog = new ConfirmDialog("Переписка", "Убрать из избранного?", 2, -1);
		BaseActivity _activity = menu.fragment.getMainActivity();
		RemoveMarkCallback observer = new RemoveMarkCallback(this);
		DialogActivity.showDialog(_activity, dialog, observer, false);
	}
}
