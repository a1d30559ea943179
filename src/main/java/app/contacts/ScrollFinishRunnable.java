package app.contacts;

/** After a scroll: the stored position is used up. Part of ScrollToBottomRunnable. */
class ScrollFinishRunnable implements Runnable {
    final ScrollToBottomRunnable scroll;

    ScrollFinishRunnable(ScrollToBottomRunnable scroll) {
        this.scroll = scroll;
    }

    @Override
    public void run() {
        ForumFragment forum = scroll.task.forum;
        forum.savedPosition = 0;
        forum.savedOffset = 0;
        forum.restoredPosition = 0;
        forum.logDebug("scroll finished: " + scroll.task.reason);
    }
}
