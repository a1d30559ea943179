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

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** The file's type: the resolver's, else by its extension, else def. */
    public static String getMimeType(android.net.Uri uri, android.content.ContentResolver resolver, String def) {
        String type = resolver == null || uri == null ? null : resolver.getType(uri);
        if (type == null && uri != null) {
            String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = ext == null ? null : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        }
        return type == null ? def : type;
    }
}
