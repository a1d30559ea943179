package app.contacts;

import android.view.View;

import core.AppLog;

/** Part of MessageMenuListener: "Подвинуть ниже" swaps the message with the one below it. */
class MoveDownListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final AppLog.ItemRef item;

    MoveDownListener(MessageMenuListener menu, AppLog.ItemRef item) {
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        menu.fragment.moveItem(item.type, item.id, 1);
    }
}
