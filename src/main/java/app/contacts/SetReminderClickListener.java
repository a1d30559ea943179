/*
 * Runs the shared chooseReminder for a channel message's mark with no done runnable, so this
 * listener does not redraw the channel after the save.
 */
package app.contacts;

import android.view.View;

import app.favorites.FavoriteStore;

/** Part of MessageMenuClickListener: "Установить напоминание" for a channel message's mark. */
class SetReminderClickListener implements View.OnClickListener {
    final MessageMenuClickListener menu;
    final FavoriteStore.MarkInfo mark;

    SetReminderClickListener(MessageMenuClickListener menu, FavoriteStore.MarkInfo mark) {
        this.menu = menu;
        this.mark = mark;
    }

    @Override
    public void onClick(View v) {
        ReminderClickListener.chooseReminder(menu.forum.getMainActivity(), mark, null);
    }
}
