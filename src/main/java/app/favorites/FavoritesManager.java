package app.favorites;

import app.animation.ForumApi;
import counter.CounterUtil;
import model.Element;

/** Read marks of the user's forums. */
public class FavoritesManager {
    /** Marks all the element's messages read: its counters drop now, the server is told off the main thread. */
    public static void markAllRead(final Element element) {
        if (element == null)
            return;
        CounterUtil.clearCounts(element);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ForumApi.request(ForumApi.url("forum_read", element.getMinitelId()), "");
            }
        }, "forum-read").start();
    }

    /** Takes a channel message (type, id) out of the channel favourites of account accountId in chat chatId. */
    public static void removeFavorite(int type, int id, int chatId, int accountId) {
        app.animation.Logger.debug("FAV", "remove " + type + ":" + id + " of channel " + chatId + " account " + accountId);
        FavoriteStore.removeFavorite(type, id, "feed_msgs");
    }

    /**
     * The favourites of a message list by its code: 123 is the chat with a user ("msgs_with_user"),
     * any other code a channel's messages ("feed_msgs"). Kept in FavoriteStore.
     */
    public static final int CHAT = 123;

    static String listOf(int code) {
        return code == CHAT ? "msgs_with_user" : "feed_msgs";
    }

    /** The message (type, id) is in the list's favourites. */
    public static boolean isMarked(int code, int type, int id) {
        return FavoriteStore.getMarkInfo(new FavoriteStore.FavoriteQuery(type, id, listOf(code))).found;
    }

    /** Takes the message out of the list's favourites (flags: unused, 0). */
    public static void remove(int code, int type, int id, int flags) {
        FavoriteStore.removeFavorite(type, id, listOf(code));
    }
}
