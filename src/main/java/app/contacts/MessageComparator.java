package app.contacts;

import java.util.Comparator;

import app.adapter.ForumMessage;

/** Orders a channel's messages oldest first (by time, then by number). Part of LoadForumMessagesTask. */
class MessageComparator implements Comparator<ForumMessage> {
    final LoadForumMessagesTask task;

    MessageComparator(LoadForumMessagesTask task) {
        this.task = task;
    }

    @Override
    public int compare(ForumMessage a, ForumMessage b) {
        if (a.timestamp != b.timestamp)
            return a.timestamp < b.timestamp ? -1 : 1;
        return Integer.compare(a.messageId, b.messageId);
    }
}
