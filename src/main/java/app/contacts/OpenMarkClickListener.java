/*
 * Handles the "open mark" menu item. It looks up the mark's row in the local database by the
 * mark's type and id, reads its fields from the first row and passes them to
 * ElementMarksController.openMark. When no row comes back, the user gets a "not found" toast
 * instead.
 */
package app.contacts;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import app.animation.Logger;
import storage.LocalDatabase;
import storage.SaveRequests;
import app.favorites.FavoriteStore;
import app.element.ElementMarksController;

/**
 * Часть MessageMenuClickListener
 * пункт меню "открыть пометку"
 * открыть выбранную пометку
 */
class OpenMarkClickListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    final FavoriteStore.MarkInfo markInfo;

    OpenMarkClickListener(MessageMenuClickListener menu, FavoriteStore.MarkInfo favStatus) {
        this.menu = menu;
        this.markInfo = favStatus;
    }

    @Override
    public void onClick(View v)
    {
        // Without a markId there is nothing to query, so the click is logged and ignored.
        if (markInfo == null || markInfo.markId == null) {
            Logger.error("OFF", "openMark no mark info!!!");
            return;
        }

        boolean found = false;
        Cursor cursor = null;

        try {
            cursor = LocalDatabase.queryMarks(
                    SaveRequests.MarkKeys.whereElement(markInfo.markId.type, markInfo.markId.id));
            // Only the first matching row is used.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                found = true;
                // Columns are read by fixed index, so these numbers must match the column order of
                // the cursor that queryMarks returns.
                int type = cursor.getInt(2);
                int markChatID = cursor.getInt(11);
                int markMID = cursor.getInt(12);
                int messageCount = cursor.getInt(8);
                String messageText = cursor.getString(13);
                int flag = cursor.getInt(14);
                int notify = cursor.getInt(5);
                int alarm = cursor.getInt(4);

                ElementMarksController.openMark(
                        menu.forum.getMainActivity(),
                        type, markInfo.markId.type, markInfo.markId.id, markChatID, markMID, messageCount,
                        messageText, flag, notify, alarm, "forum_messages_favorite_menu", "");
            }
        }
        finally {
            // Closing in finally releases the cursor even when openMark throws.
            if (cursor != null)
                cursor.close();
        }

        if (!found)
            Toast.makeText(menu.forum.getMainActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
    }

}
