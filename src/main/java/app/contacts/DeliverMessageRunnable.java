package app.contacts;

import android.os.Message;

/** Hands a loaded page (message 186) to the fragment that asked for it, on the main thread. Part of LoadForumMessagesTask. */
class DeliverMessageRunnable implements Runnable {
    final LoadForumMessagesTask task;
    final Message msg;

    DeliverMessageRunnable(LoadForumMessagesTask task, Message msg) {
        this.task = task;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (task.sourceFragment != null)
            task.sourceFragment.handleMessage(msg);
    }
}
