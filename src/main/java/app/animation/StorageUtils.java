package app.animation;

import java.io.File;

import ru.talvovan.app_288000025840.ApplicationCustom;

/** The app's folders on the device. */
public class StorageUtils {
    /**
     * Where downloads (the update's APK) go: "updates" in the app's files, which the app's
     * FileProvider (res/xml/file_paths.xml) hands to the installer. Null when it cannot be made.
     */
    public static File getDownloadDir() {
        File dir = new File(ApplicationCustom.getAppContext().getFilesDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        return dir;
    }
}
