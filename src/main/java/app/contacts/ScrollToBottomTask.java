package app.contacts;

/** Scrolls a channel's messages to their end, or to the message waiting to be shown, once the list has drawn. */
class ScrollToBottomTask implements Runnable {
    final ForumFragment forum;
    final boolean requestFocus;
    final String reason;

    ScrollToBottomTask(ForumFragment forum, boolean requestFocus, String reason) {
        this.forum = forum;
        this.requestFocus = requestFocus;
        this.reason = reason;
    }

    @Override
    public void run() {
        if (forum.listView != null)
            forum.listView.post(new ScrollToBottomRunnable(this));
    }
}
