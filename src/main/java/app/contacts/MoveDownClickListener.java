package app.contacts;

import android.view.View;

import core.AppLog;

/** Part of MessageMenuClickListener: "Подвинуть ниже" swaps the channel message with the one below it. */
class MoveDownClickListener implements View.OnClickListener {
    final MessageMenuClickListener menu;
    final AppLog.ElementId elementId;

    MoveDownClickListener(MessageMenuClickListener menu, AppLog.ElementId elementId) {
        this.menu = menu;
        this.elementId = elementId;
    }

    @Override
    public void onClick(View v) {
        menu.forum.moveMessage(elementId, 1);
    }
}
