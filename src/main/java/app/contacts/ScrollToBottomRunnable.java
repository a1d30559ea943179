/*
 * Scrolls the fragment's list to the message in pendingPosition when one is set, otherwise to the
 * last item, and always calls finishScroll at the end. The scroll offset depends on saved scroll
 * state held in the fragment. pendingPosition is consumed, so a later run falls back to the bottom
 * unless a new target is set.
 */
package app.contacts;

import ru.talvovan.app_288000025840.BaseActivity;

/**
 * Часть ScrollToBottomTask
 */

class ScrollToBottomRunnable implements Runnable
{

    final ScrollToBottomTask task;

    ScrollToBottomRunnable(ScrollToBottomTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        try {
            if (task.forum.listView != null && task.forum.adapter != null) {

                int lastItemIndex = task.forum.adapter.getCount() - 1;
                // A negative pendingPosition means there is no target message.
                boolean msgToScrollToExists = task.forum.pendingPosition >= 0;

                int toPosition = msgToScrollToExists ? task.forum.pendingPosition : lastItemIndex;

                // A focus request is dropped when the activity suppresses focus requests.
                boolean requestFocus = task.requestFocus;
                if (requestFocus) {
                    BaseActivity activity = task.forum.getMainActivity();
                    if (activity != null && activity.suppressFocusRequests)
                        requestFocus = false;
                }

                if (requestFocus)
                    task.forum.listView.requestFocusFromTouch();

                task.forum.pendingPosition = -1;

                // && binds tighter than ||. For example, savedPosition 5 with savedOffset 0 and
                // restoredPosition 0 gives false, while restoredPosition 3 alone gives true. A
                // stored position wins over a pending message, and a pending message wins over the
                // plain bottom scroll.
                boolean storedPosition = task.forum.savedPosition > 0 && task.forum.savedOffset > 0
                        || task.forum.restoredPosition > 0;
                if (storedPosition) {
                    task.forum.scrollToPosition(toPosition, task.forum.bottomOffset,
                            "scrollToBottom storedPosition");
                    task.forum.logDebug("scrollToBottom " + task.reason);
                }
                else if (msgToScrollToExists)
                    task.forum.scrollToPosition(toPosition, 0,
                            "scrollToBottom msgToScrollToExists");
                else {
                    int y = task.forum.listView.getYForScrollingToBottom();
                    task.forum.scrollToPosition(toPosition, y,
                            "scrollToBottom toBottom");
                }
            }
        }
        finally {
            // In finally, so the fragment's scroll is finished even when a step above throws.
            task.forum.finishScroll("scrollToBottom");
        }

        // Posted to the list after finishing, so it runs after the list has handled this scroll.
        // Skipped when listView is null, as above.
        if (task.forum.listView != null)
            task.forum.listView.post(new ScrollFinishRunnable(this));
    }

}
