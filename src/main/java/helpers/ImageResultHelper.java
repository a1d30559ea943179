package helpers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.HashMap;

import ru.talvovan.app_288000025840.utils.CameraUtils;

/** Reads the image a camera or gallery result gave: its Uri and a path or name for it. */
public class ImageResultHelper {
    /**
     * Puts the result's Uri -> path (or display name) into result; the camera's file is the one
     * CameraUtils made for cameraRequestCode. Returns the number of images, -1 when there is none.
     */
    public static int readResult(Activity activity, HashMap<Object, String> result, Intent data, boolean fromCamera, int cameraRequestCode) {
        if (activity == null || result == null)
            return -1;
        if (fromCamera) {
            File file = CameraUtils.getImageFile(cameraRequestCode);
            if (file == null || !file.exists() || file.length() == 0)
                return -1;
            Uri uri = CameraUtils.getUriForFile(file);
            if (uri == null)
                return -1;
            result.put(uri, file.getAbsolutePath());
            return 1;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null)
            return -1;
        result.put(uri, nameOf(activity, uri));
        return 1;
    }

    private static String nameOf(Activity activity, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            app.animation.Logger.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uri.getLastPathSegment();
    }
}
