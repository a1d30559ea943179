package app.animation;

import core.AppLog;

/**
 * Links to the app's own server that the app shows itself: "<server>forum/<type>-<id>" (a channel's
 * messages) becomes "TalvovanAppUrlPrefix:forum/<type>-<id>".
 */
public class AppLinkResolver {
    /** The app's own address for link, or null. */
    public static String resolve(String link) {
        if (link == null)
            return null;
        String base = AppLog.getBaseUrl() + "forum/";
        if (link.startsWith(base) && link.substring(base.length()).matches("\\d+-\\d+"))
            return "TalvovanAppUrlPrefix:forum/" + link.substring(base.length());
        return null;
    }

    /** Opens a resolvable link (message 187, obj its "type-id", to the screen in front); false for others. */
    public static boolean handle(String link) {
        String resolved = resolve(link);
        if (resolved == null)
            return false;
        DelayedRunner.sendMessage(187, 0, 0, resolved.substring("TalvovanAppUrlPrefix:forum/".length()));
        return true;
    }
}
