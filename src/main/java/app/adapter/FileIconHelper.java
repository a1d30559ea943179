package app.adapter;

import app.animation.ResourceUtils;

/** The icon of an attached file by its extension: "vmg_file_<ext>" when the app has it, else the plain file icon. */
public class FileIconHelper {
    public static String getIconName(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            String name = "vmg_file_" + fileName.substring(dot + 1).toLowerCase(java.util.Locale.US);
            if (name.matches("[a-z0-9_]+") && ResourceUtils.getDrawableByName("@drawable;" + name) != null)
                return name;
        }
        return "vmg_file_icon";
    }
}
