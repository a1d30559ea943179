/*
 * Handles the "remove from favorites" item by only showing a confirmation dialog; the removal
 * itself runs in RemoveFavoriteDialogListener, which reads the fields stored here.
 */
package app.contacts;

import android.view.View;

import core.AppLog;
import app.favorites.FavoriteStore;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

/**
 * Часть MessageMenuClickListener
 * Пункт меню "удалить из избранного"
 * спросить пользователя и
 * удалить это событие из избранного
 */
class RemoveFavoriteClickListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    /**
     * True when the menu found an openable mark; the dialog listener then removes that mark
     * instead of the plain favorite.
     */
    final boolean inFavorites;
    final FavoriteStore.MarkInfo markInfo;
    final AppLog.ElementId elementId;

    RemoveFavoriteClickListener(MessageMenuClickListener menu, boolean inFavorites,
                                FavoriteStore.MarkInfo markInfo,
                                AppLog.ElementId elementId)
    {
        this.menu = menu;
        this.inFavorites = inFavorites;
        this.markInfo = markInfo;
        this.elementId = elementId;
    }

    @Override
    public void onClick(View v)
    {
        ConfirmDialog dialog = new ConfirmDialog(
                "Канал",
                "Убрать из избранного?",
                2,
                -1);

        // The dialog listener acts only when the result is button 2.
        DialogActivity.showDialog(menu.forum.getMainActivity(), dialog,
                new RemoveFavoriteDialogListener(this), false);
    }

}
