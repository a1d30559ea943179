/*
 * Handles the answer to the remove-from-favorites confirmation. A valid mark is removed from the
 * current chat, and the method then stops. Otherwise the item itself is dropped from both the
 * favorites manager and the favorite store.
 */
package app.contacts;

import model.ChatFactory;
import model.Element;

import core.AppLog;

import app.favorites.FavoriteStore;
import app.favorites.FavoritesManager;

import app.animation.Logger;

import ru.talvovan.app_288000025840.utils.ConfirmDialog;

class RemoveMarkCallback implements ConfirmDialog.ConfirmListener {
	final FavoriteRemoveListener listener;
	
	RemoveMarkCallback(FavoriteRemoveListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onResult(ConfirmDialog dialog, int id) {
		// Only button id 2, the id FavoriteRemoveListener passes to the dialog, removes anything;
		// other answers do nothing.
		if (id == 2) {
			FavoriteStore.MarkInfo mark = listener.mark;
			if (mark != null && mark.markId != null) {
				AppLog.ElementId eid = mark.markId;
				// A mark id with a positive type or id is removed from the chat; a failure is
				// logged, and the plain favorite removal below is still skipped.
				if (eid.type > 0 || eid.id > 0) {
					try {
						Element chat = ChatFactory.getElement(listener.menu.fragment.chatId, 2);
						FavoriteStore.removeMark(chat, listener.mark.markId.type, listener.mark.markId.id, listener.item.type, listener.item.id, "msgs_with_user");
					} catch (Exception err) {
						Logger.logException(err);
						Logger.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
					}
					return;
				}
			}
			// With no valid mark and no item there is nothing to remove.
			if (listener.item == null) {
				return;
			}
			FavoritesManager.remove(FavoritesManager.CHAT, listener.item.type, listener.item.id, 0);
			FavoriteStore.removeFavorite(listener.item.type, listener.item.id, "msgs_with_user");
		}
	}
}
