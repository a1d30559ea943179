package app.contacts;

import android.view.View;

import core.AppLog;

/** Part of MessageMenuClickListener: "Подвинуть выше" swaps the channel message with the one above it. */
class MoveUpClickListener implements View.OnClickListener {
    final MessageMenuClickListener menu;
    final AppLog.ElementId elementId;

    MoveUpClickListener(MessageMenuClickListener menu, AppLog.ElementId elementId) {
        this.menu = menu;
        this.elementId = elementId;
    }

    @Override
    public void onClick(View v) {
        menu.forum.moveMessage(elementId, -1);
    }
}
