/*
 * Show listener for the edit-folder dialog: once the dialog is shown, it posts an
 * EditFolderShowRunnable on the name field 300 ms later, which calls BaseActivity.showKeyboard.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000025840.BaseActivity;

class EditFolderShowListener implements DialogInterface.OnShowListener {
    final EditText editText;
    final BaseActivity activity;

    EditFolderShowListener(EditText editText, BaseActivity activity) {
        this.editText = editText;
        this.activity = activity;
    }

    public void onShow(DialogInterface dialog) {
        editText.postDelayed(new EditFolderShowRunnable(this), 300L);
    }
}
