/*
 * Show listener for the free-name dialog: once the dialog is shown, it posts a
 * NameDialogShowRunnable on the name field 300 ms later, which calls BaseActivity.showKeyboard.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000025840.BaseActivity;

class NameDialogShowListener implements DialogInterface.OnShowListener {
    final EditText editText;
    final BaseActivity activity;

    NameDialogShowListener(EditText editText, BaseActivity activity) {
        this.editText = editText;
        this.activity = activity;
    }

    public void onShow(DialogInterface dialog) {
        editText.postDelayed(new NameDialogShowRunnable(this), 300L);
    }
}
