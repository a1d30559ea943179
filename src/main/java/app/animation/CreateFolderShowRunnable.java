/*
 * Posted by CreateFolderShowListener; it runs on the field's UI thread and passes the listener's
 * stored activity and field to BaseActivity.showKeyboard.
 */
package app.animation;

import ru.talvovan.app_288000025840.BaseActivity;

class CreateFolderShowRunnable implements Runnable {
    final CreateFolderShowListener listener;

    CreateFolderShowRunnable(CreateFolderShowListener listener) {
        this.listener = listener;
    }

    public void run() {
        BaseActivity.showKeyboard(this.listener.activity, this.listener.editText);
    }
}
