package ru.talvovan.app_288000025840.utils;

import android.content.Context;

import java.io.File;

import ru.talvovan.app_288000025840.ApplicationCustom;

/** Where photos taken for the app go: the "camera" folder of its files. */
public class CameraUtils {
    private static File dir;

    public static void init() {
        Context context = ApplicationCustom.getAppContext();
        dir = new File(context.getFilesDir(), "camera");
        dir.mkdirs();
    }

    // ---- photos taken for a screen: one file per request code, shared through the FileProvider ----
    private static final java.util.HashMap<Integer, File> files = new java.util.HashMap<Integer, File>();

    /** A new empty file for the photo of requestCode; null when it cannot be made. */
    public static synchronized File createImageFile(int requestCode) {
        if (dir == null)
            init();
        try {
            File file = File.createTempFile("photo_" + requestCode + "_", ".jpg", dir);
            files.put(requestCode, file);
            return file;
        } catch (java.io.IOException e) {
            app.animation.Logger.logException(e);
            return null;
        }
    }

    /** The file last made for requestCode, or null. */
    public static synchronized File getImageFile(int requestCode) {
        return files.get(requestCode);
    }

    /** The content Uri other apps may write the file through. */
    public static android.net.Uri getUriForFile(File file) {
        Context context = ApplicationCustom.getAppContext();
        try {
            return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            app.animation.Logger.logException(e);
            return null;
        }
    }

    /** The MIME type of uri: the resolver's, else by the extension of path (or of the uri). */
    public static String getMimeType(android.net.Uri uri, android.content.ContentResolver resolver, String path) {
        String type = null;
        if (uri != null && resolver != null && "content".equals(uri.getScheme()))
            type = resolver.getType(uri);
        if (type == null) {
            String name = path != null ? path : (uri == null ? null : uri.getPath());
            String ext = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
            type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type == null && ext.equals("png"))
                type = "image/png";
            if (type == null && (ext.equals("jpg") || ext.equals("jpeg")))
                type = "image/jpeg";
        }
        return type;
    }
}
