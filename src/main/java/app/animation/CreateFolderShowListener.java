/*
 * Reacts to the create-folder dialog appearing by queueing a CreateFolderShowRunnable on the name
 * field 300 ms later, which hands the field and activity to BaseActivity.showKeyboard.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000025840.BaseActivity;

class CreateFolderShowListener implements DialogInterface.OnShowListener {
    final EditText editText;
    final BaseActivity activity;

    CreateFolderShowListener(EditText editText, BaseActivity activity) {
        this.editText = editText;
        this.activity = activity;
    }

    public void onShow(DialogInterface dialogInterface) {
        editText.postDelayed(new CreateFolderShowRunnable(this), 300L);
    }
}
