package app.contacts;

import android.view.View;

import core.AppLog;

/** Part of MessageMenuListener: "Подвинуть выше" swaps the message with the one above it. */
class MoveUpListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final AppLog.ItemRef item;

    MoveUpListener(MessageMenuListener menu, AppLog.ItemRef item) {
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        menu.fragment.moveItem(item.type, item.id, -1);
    }
}
