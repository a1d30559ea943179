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

    /** The size of a list icon: 48dp square. */
    public static ScreenSize getIconSize() {
        int px = ViewUtils.dpToPx(48, ApplicationCustom.getAppContext());
        return new ScreenSize(px, px);
    }

    public static int getColor(Context context, int id) {
        context = ApplicationCustom.contextOrDefault(context);
        return ContextCompat.getColor(context, id);
    }

    /**
     * The app's drawable named name, or given as "@drawable;a;b" (the last name shown);
     * "vmg_empty_scale=F" is an empty square of 24dp times F. Null when there is none.
     */
    public static Drawable getDrawable(String name) {
        if (name == null)
            return null;
        if (name.startsWith("@") || name.startsWith("$"))
            name = name.substring(name.lastIndexOf(';') + 1);
        if (name.startsWith("vmg_empty_scale=")) {
            String factor = name.substring("vmg_empty_scale=".length()).replace("f", "");
            int size = Math.round(ViewUtils.dpToPx(24, null) * Float.parseFloat(factor));
            android.graphics.drawable.GradientDrawable empty = new android.graphics.drawable.GradientDrawable();
            empty.setColor(0);
            empty.setSize(size, size);
            return empty;
        }
        return getDrawableByName("@drawable;" + name);
    }

    public static Drawable getDrawableById(Context context, int id) {
        return getDrawable(context, id);
    }

    /** The size of a message's avatar: 40dp square. */
    public static ScreenSize getAvatarSize() {
        int size = ViewUtils.dpToPx(40, null);
        return new ScreenSize(size, size);
    }

    public static void resizeImage(View view, int width, int height) {
        setSize(view, width, height);
    }

    /** The drawable drawn on a bitmap of its own size (1x1 when it has none). */
    public static android.graphics.Bitmap toBitmap(Drawable drawable, String name, boolean cache) {
        int w = drawable == null ? 1 : Math.max(1, drawable.getIntrinsicWidth());
        int h = drawable == null ? 1 : Math.max(1, drawable.getIntrinsicHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        return bitmap;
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

    /** A drawable of the colour resource id. */
    public static Drawable getColorDrawable(int colorId) {
        return new android.graphics.drawable.ColorDrawable(getColor(ApplicationCustom.getAppContext(), colorId));
    }

    /** The size of a tab's icon: 32dp square. */
    public static ScreenSize getTabIconSize() {
        int px = ViewUtils.dpToPx(32, ApplicationCustom.getAppContext());
        return new ScreenSize(px, px);
    }
    /** The app's resources. */
    public static android.content.res.Resources getResources() {
        return ApplicationCustom.getAppContext().getResources();
    }

    /** The bitmap scaled to width x height; null for none. */
    public static android.graphics.Bitmap scaleBitmap(android.graphics.Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0)
            return null;
        return android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // ---- the element screen ----

    /** A tab's size: a fifth of the screen's width, 48dp high. */
    public static ScreenSize getTabSize() {
        return new ScreenSize(getScreenSize().width / 5, ViewUtils.dpToPx(48, ApplicationCustom.getAppContext()));
    }

    public static float getTabWidth(Context context) {
        return getTabSize().width;
    }

    public static float getTabHeight(Context context) {
        return getTabSize().height;
    }

    /** scale of the list icon's width (or height). */
    public static float scaledIconSize(float scale, boolean height) {
        ScreenSize icon = getIconSize();
        return scale * (height ? icon.height : icon.width);
    }

    /** A drawable by its name "@drawable;name" (getDrawableByName). */
    public static android.graphics.drawable.Drawable drawableByName(String ref) {
        return getDrawableByName(ref);
    }
}
