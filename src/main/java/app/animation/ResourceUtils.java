package app.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ru.talvovan.app_288000025840.ApplicationCustom;

/**
 * Resource lookups that return null instead of throwing; names are given as "@type;name".
 */
public class ResourceUtils {
    public static Drawable getDrawable(Context context, int id) {
        context = ApplicationCustom.contextOrDefault(context);
        if (context == null || id == 0)
            return null;
        try {
            return ContextCompat.getDrawable(context, id);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /** "@drawable;name" -> that drawable of the app, or null. */
    public static Drawable getDrawableByName(String ref) {
        Context context = ApplicationCustom.getAppContext();
        if (ref == null || !ref.startsWith("@") || ref.indexOf(';') < 0)
            return null;
        String type = ref.substring(1, ref.indexOf(';'));
        String name = ref.substring(ref.indexOf(';') + 1);
        int id = ResourceUtils2.getResourceId(context, name, type);
        return id > 0 ? getDrawable(context, id) : null;
    }

    public static class ScreenSize {
        public final int width;
        public final int height;

        ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The display's size in pixels. */
    public static ScreenSize getScreenSize() {
        android.util.DisplayMetrics metrics = ApplicationCustom.getAppContext().getResources().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static void setSize(View view, int width, int height) {
        if (view == null)
            return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            return;
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    public static Drawable getDrawable(int id) {
        return getDrawable(ApplicationCustom.getAppContext(), id);
    }

    public static int getDensityDpi() {
        return ApplicationCustom.getAppContext().getResources().getDisplayMetrics().densityDpi;
    }

    public static int getSmallestScreenDp() {
        return ApplicationCustom.getAppContext().getResources().getConfiguration().smallestScreenWidthDp;
    }
}
