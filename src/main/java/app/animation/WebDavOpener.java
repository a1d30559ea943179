package app.animation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ru.talvovan.app_288000025840.BaseActivity;

/** Opens a WebDAV address in the files screen (of the files part of the app). */
public class WebDavOpener {
    /** The store is not named: the files screen finds the setting the address belongs to. */
    public static void showForAllSettings(String url, Activity activity, View anchor, int x, int y, boolean showSettings) {
        showForSetting(url, -1, activity, anchor, x, y, showSettings);
    }

    public static void showForSetting(String url, int settingIndex, Activity activity, View anchor, int x, int y,
                                      boolean showSettings) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, ru.talvovan.app_288000025840.WebDavPublicFilesActivity.class);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", url);
        intent.putExtra("WEBDAV_PUBLIC_FILES_CURRENT_URL", url);
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", settingIndex);
        BaseActivity.startActivitySafe(activity, intent, "webdav " + url);
    }
}
