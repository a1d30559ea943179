package app.animation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import app.element.PublicFilesPresenter;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.WebDavPublicFilesActivity;

/** Opens a WebDAV address in the files screen (of the files part of the app). */
public class WebDavOpener {
    /** The files screen's file picker (upload) and the permission it waits for on older Androids. */
    public static final int REQUEST_PICK_FILE = 118;
    public static final int REQUEST_READ_PERMISSION = 119;

    /** The files screen that asked for the read permission, to open its picker once granted. */
    private static PublicFilesPresenter waitingForPermission;

    /** The store is not named: the address's own setting is found, if there is one. */
    public static void showForAllSettings(String url, Activity activity, View anchor, int x, int y, boolean showSettings) {
        showForSetting(url, WebDavLinks.findSettingIndex(url), activity, anchor, x, y, showSettings);
    }

    public static void showForSetting(String url, int settingIndex, Activity activity, View anchor, int x, int y,
                                      boolean showSettings) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, WebDavPublicFilesActivity.class);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", url);
        intent.putExtra("WEBDAV_PUBLIC_FILES_CURRENT_URL", url);
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", settingIndex);
        BaseActivity.startActivitySafe(activity, intent, "webdav " + url);
    }

    /** A picked file (REQUEST_PICK_FILE) goes to the files screen that asked for it. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, PublicFilesPresenter presenter) {
        if (requestCode == REQUEST_PICK_FILE && presenter != null)
            presenter.onActivityResult(requestCode, resultCode, data);
    }

    /** Asks for the read permission; the picker opens when it is granted. */
    public static void requestReadPermission(Activity activity, PublicFilesPresenter presenter) {
        waitingForPermission = presenter;
        androidx.core.app.ActivityCompat.requestPermissions(activity,
                new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_PERMISSION);
    }

    /** true when the result was the files screen's read permission. */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                     Activity activity) {
        if (requestCode != REQUEST_READ_PERMISSION)
            return false;
        PublicFilesPresenter presenter = waitingForPermission;
        waitingForPermission = null;
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (presenter != null)
                presenter.openFilePicker();
        } else if (activity != null) {
            android.widget.Toast.makeText(activity, "Не удалось получить права для чтения файлов",
                    android.widget.Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
