package app.contacts;

import android.view.View;
import android.widget.Toast;

import app.element.ElementMarksController;
import app.favorites.FavoriteStore;
import ru.talvovan.app_288000025840.BaseActivity;

/** Part of MessageMenuListener: "К пометке" opens the message's mark in the mark editor. */
class MarksClickListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final FavoriteStore.MarkInfo mark;

    MarksClickListener(MessageMenuListener menu, FavoriteStore.MarkInfo mark) {
        this.menu = menu;
        this.mark = mark;
    }

    @Override
    public void onClick(View v) {
        open(menu.fragment.getMainActivity(), mark, "user_messages_favorite_menu");
    }

    /** Opens the stored mark markInfo names; a mark that is gone gives the toast "Пометка не найдена". */
    static void open(BaseActivity activity, FavoriteStore.MarkInfo markInfo, String from) {
        FavoriteStore.MarkInfo m = markInfo == null || markInfo.markId == null ? null
                : FavoriteStore.findMark(markInfo.markId.type, markInfo.markId.id);
        if (m == null) {
            Toast.makeText(activity, "Пометка не найдена", Toast.LENGTH_LONG).show();
            return;
        }
        ElementMarksController.openMark(activity, m.elementId.type, m.markId.type, m.markId.id, m.chatId, m.msgId,
                m.count, m.text, m.flag, m.notify, m.reminder, from, "");
    }
}
