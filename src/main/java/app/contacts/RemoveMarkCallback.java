package app.contacts;

import model.ChatFactory;
import model.Element;

import core.AppLog;

import app.favorites.FavoriteStore;
import app.favorites.FavoritesManager2;

import app.animation.Logger;

import ru.talvovan.app_288000025840.utils.ConfirmDialog;

/**
 * Confirmation handler for the remove-from-favorites dialog; reads the mark and item from the
 * listener that opened it.
 */
class RemoveMarkCallback implements ConfirmDialog.ConfirmListener {
	final FavoriteRemoveListener listener;
	
	RemoveMarkCallback(FavoriteRemoveListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onResult(ConfirmDialog dialog, int id) {
		if (id == 2) {
			FavoriteRemoveListener ff = this.listener;
			FavoriteStore.MarkInfo _mark = ff.mark;
			if (_mark != null && _mark.markId != null) {
				AppLog.ElementId eid = _mark.markId;
				// A mark with both parts zero counts as absent, the same test the menu uses to
				// decide "marked". With a real mark only the mark is removed and the favorite
				// entry stays.
				if (eid.type > 0 || eid.id > 0) {
					try {
						Element malEl = ChatFactory.getElement(ff.menu.fragment.chatId, 2);
						FavoriteStore.removeMark(malEl, ff.mark.markId.type, ff.mark.markId.id, ff.item.type, ff.item.id, "msgs_with_user");
					} catch (Exception err) {
						Logger.logException(err);
						Logger.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
					}
					return;
				}
			}
			if (ff.item == null) {
				return;
			}
			// Reached only when there is no usable mark; a null item leaves nothing to remove.
			FavoritesManager2.remove(123, ff.item.type, ff.item.id, 0);
			FavoriteStore.removeFavorite(ff.item.type, ff.item.id, "msgs_with_user");
		}
	}
}
