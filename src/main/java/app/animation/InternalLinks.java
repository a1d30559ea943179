package app.animation;

import ru.talvovan.app_288000025840.BaseActivity;

/** Pages of the app's server shown inside the app rather than in a browser. */
public class InternalLinks {
    /**
     * Opens url inside the app when it is one of the app's own pages (a channel link); returns the
     * page's index (0), or -1 when the url is not one.
     */
    public static int open(String url, BaseActivity activity, boolean addToHistory, String title, boolean embedded,
                           boolean newTask) {
        return AppLinkResolver.handle(url) ? 0 : -1;
    }
    /** The text size (sp) of an action bar's title over an app screen. */
    public static float getActionBarTitleStyle() {
        return 18f;
    }

    /** The text size (sp) of an action bar's subtitle. */
    public static float getActionBarSubtitleStyle() {
        return 14f;
    }
}
