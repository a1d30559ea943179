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
}
