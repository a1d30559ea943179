/*
 * Opens the reminder dialog for a message's mark and writes its answer back to FavoriteStore.
 * onClick passes the fragment's refresher as done, so the list is redrawn after a change; other
 * menus call chooseReminder directly, with or without a done runnable.
 */
package app.contacts;

import android.view.View;

import app.animation.ReminderDialog;
import app.animation.ReminderHelper;
import app.favorites.FavoriteStore;
import ru.talvovan.app_288000025840.BaseActivity;

/** Part of MessageMenuListener: "Установить напоминание" sets or clears the mark's reminder. */
class ReminderClickListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final FavoriteStore.MarkInfo mark;

    ReminderClickListener(MessageMenuListener menu, FavoriteStore.MarkInfo mark) {
        this.menu = menu;
        this.mark = mark;
    }

    @Override
    public void onClick(View v) {
        chooseReminder(menu.fragment.getMainActivity(), mark, menu.fragment.refresher());
    }

    /** The reminder dialog on the stored mark; its answer is saved (0 set: a time or a rule, 1 cleared), then done runs. */
    static void chooseReminder(BaseActivity activity, final FavoriteStore.MarkInfo markInfo, final Runnable done) {
        if (activity == null || markInfo == null || markInfo.markId == null)
            return;
        // The stored copy is read again, so the edit goes to the mark as saved rather than to the
        // menu's snapshot.
        final FavoriteStore.MarkInfo m = FavoriteStore.findMark(markInfo.markId.type, markInfo.markId.id);
        if (m == null)
            return;
        // With a repeating rule the dialog is given 0 as its time, so it shows the rule and not
        // the last computed occurrence; the boolean tells it a reminder exists.
        ReminderDialog.showReminderDialogSimple(activity, m.periodicReminder.length() > 0 ? 0 : m.reminder, m.periodicReminder, m.reminder > 0, new ReminderDialog.ReminderCallback() {
            public void onReminderResult(int result, int timestampSecs, String reminder) {
                if (result == ReminderDialog.RESULT_SAVE && timestampSecs > 0) {
                    m.reminder = timestampSecs;
                    m.periodicReminder = "";
                } else if (result == ReminderDialog.RESULT_SAVE && reminder != null) {
                    // The rule is kept only when nextOccurrence gives a positive time; otherwise
                    // both fields end up cleared.
                    m.reminder = ReminderHelper.nextOccurrence(reminder);
                    m.periodicReminder = m.reminder > 0 ? reminder : "";
                } else if (result == ReminderDialog.RESULT_DELETE) {
                    m.reminder = 0;
                    m.periodicReminder = "";
                } else
                    return;
                // Only the three branches above reach the save; a cancel or an empty save has
                // already returned without saving or running done.
                FavoriteStore.saveMark(m);
                if (done != null)
                    done.run();
            }
        });
    }
}
