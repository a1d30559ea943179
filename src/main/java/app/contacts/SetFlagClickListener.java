/*
 * Opens the flag chooser for the mark from the anchor view it was built with, passing no follow-up
 * runnable, so this listener refreshes nothing afterwards.
 */
package app.contacts;

import android.view.View;

import app.favorites.FavoriteStore;

/** Part of MessageMenuClickListener: "Установить флажок" for a channel message's mark. */
class SetFlagClickListener implements View.OnClickListener {
    final MessageMenuClickListener menu;
    final FavoriteStore.MarkInfo mark;
    final View anchor;

    SetFlagClickListener(MessageMenuClickListener menu, FavoriteStore.MarkInfo mark, View anchor) {
        this.menu = menu;
        this.mark = mark;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View v) {
        FlagClickListener.chooseFlag(menu.forum.getMainActivity(), mark, anchor, null);
    }
}
