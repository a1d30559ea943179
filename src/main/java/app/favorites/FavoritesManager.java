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
}
