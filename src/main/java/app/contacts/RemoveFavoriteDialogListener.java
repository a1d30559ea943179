/*
 * Performs the removal once the user confirms the dialog. Without an openable mark, it removes the
 * favorite through FavoritesManager, scoped by the fragment's chat and account, and also from the
 * "feed_msgs" store. With a mark, it removes that mark for the fragment's forum element.
 */
package app.contacts;

import app.animation.Logger;
import model.ChatFactory;
import model.Element;
import app.favorites.FavoriteStore;
import app.favorites.FavoritesManager;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

class RemoveFavoriteDialogListener implements ConfirmDialog.ConfirmListener {

    final RemoveFavoriteClickListener owner;

    RemoveFavoriteDialogListener(RemoveFavoriteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(ConfirmDialog dialog, int button)
    {
        // Any other button closes the dialog without changes.
        if (button != 2)
            return;

        if (!owner.inFavorites) {
            // No element id means nothing to remove on this path.
            if (owner.elementId == null)
                return;

            FavoritesManager.removeFavorite(owner.elementId.type, owner.elementId.id,
                    owner.menu.forum.chatId, owner.menu.forum.accountId);
            FavoriteStore.removeFavorite(owner.elementId.type, owner.elementId.id, "feed_msgs");
            return;
        }

        if (owner.markInfo == null || owner.markInfo.markId == null) {
            Logger.error("OFF", "removeFromFav0 dialog no mark info!!!");
            return;
        }

        // Failures from getForum or removeMark are logged and swallowed, so the dialog callback
        // returns normally.
        try {
            Element chatRule = owner.menu.forum.getForum();

            FavoriteStore.removeMark(chatRule,
                    owner.markInfo.markId.type, owner.markInfo.markId.id,
                    owner.elementId.type, owner.elementId.id,
                    "feed_msgs");
        }
        catch (Exception ex) {
            Logger.logException(ex);
            Logger.warn("OFF", "MarksSubscriber.uiRemoveMark removeFromFav0");
        }
    }
}
