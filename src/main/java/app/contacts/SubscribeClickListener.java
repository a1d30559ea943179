/*
 * Asks the user to confirm subscribing to or unsubscribing from a forum, choosing the question
 * from its current subscription state. It hands that state to SubscribeDialogListener, which acts
 * on the answer.
 */
package app.contacts;

import android.view.View;

import counters.ServiceCheck;
import model.Element;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

class SubscribeClickListener implements View.OnClickListener {
    final ForumsFragment fragment;
    final Element forum;

    SubscribeClickListener(ForumsFragment a, Element b1) {
        fragment = a;
        forum = b1;
    }

    @Override
    public void onClick(View v ) {
        // The state read at click time decides both the question and the later action.
        boolean c1 = ServiceCheck.isSubscribed(forum);
        String section = "Каналы";
        String message = c1 ? "Отписаться от канала?" : "Подписаться на канал?";
        int gone = 2;
        int value = -1;
        ConfirmDialog dialog = new ConfirmDialog(section, message, gone, value);
        BaseActivity activity = (BaseActivity) fragment.getActivity();
        boolean canvasReleased = false;
        DialogActivity.showDialog(activity, dialog, new SubscribeDialogListener(this, c1), canvasReleased);
    }
}
