package app.favorites;

/**
 * The favourites of a message list by its code: 123 is the chat with a user ("msgs_with_user"),
 * any other code a channel's messages ("feed_msgs"). Kept in FavoriteStore.
 */
public class FavoritesManager2 {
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
