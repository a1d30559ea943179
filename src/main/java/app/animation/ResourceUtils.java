package app.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ru.talvovan.app_288000025840.ApplicationCustom;
import util.StringUtils;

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

    /** "@drawable;name" (or a spec, see getDrawable(String)) -> that drawable of the app, or null. */
    public static Drawable getDrawableByName(String ref) {
        if (ref != null && (ref.startsWith("$") || ref.startsWith("@drawable;")))
            return getDrawable(ref); // a spec of layers too
        Context context = ApplicationCustom.getAppContext();
        if (ref == null || !ref.startsWith("@") || ref.indexOf(';') < 0)
            return null;
        String type = ref.substring(1, ref.indexOf(';'));
        String name = ref.substring(ref.indexOf(';') + 1);
        int id = getResourceId(context, name, type);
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
     * The app's drawable named name, or a spec drawn as layers: "$user_image;@drawable;base;layer;..." (the
     * "$..." / "@..." type markers are skipped). The base, "vmg_empty" (a clear 24dp square) or a drawable's
     * name, is 24dp times its "_scale=F" / "_scaleXY=X|Y" suffix. Each layer "name*mod*mod" fills the base,
     * or is the base's size divided by "scale=F" / "scaleXY=X|Y", in the centre or the corner
     * "ALIGN=TL|TR|BL|BR", moved by "offsetx=N" / "offsety=N" (px, or N% of the layer's size); the layers
     * keep these proportions at any size. A missing layer is left out. Null when the base is missing.
     */
    public static Drawable getDrawable(String name) {
        if (name == null)
            return null;
        java.util.List<String> tokens = new java.util.ArrayList<String>();
        for (String token : name.split(";"))
            if (!token.startsWith("@") && !token.startsWith("$"))
                tokens.add(token);
        if (tokens.size() == 1 && !tokens.get(0).matches(".*[*=].*"))
            return named(tokens.get(0));
        String base = tokens.isEmpty() ? "" : tokens.get(0).split("\\*")[0];
        int suffix = base.indexOf("_scale");
        float[] size = factors(suffix < 0 ? "" : base.substring(suffix + 1));
        final int width = Math.round(ViewUtils.dpToPx(24, null) * size[0]);
        final int height = Math.round(ViewUtils.dpToPx(24, null) * size[1]);
        android.graphics.drawable.GradientDrawable empty = new android.graphics.drawable.GradientDrawable();
        empty.setColor(0);
        empty.setSize(width, height);
        base = suffix < 0 ? base : base.substring(0, suffix);
        Drawable first = base.equals("vmg_empty") ? empty : named(base);
        if (first == null)
            return null;
        java.util.List<Drawable> layers = new java.util.ArrayList<Drawable>();
        final java.util.List<float[]> insets = new java.util.ArrayList<float[]>(); // left, top, right, bottom: parts of the base
        for (int i = 0; i < tokens.size(); i++) {
            String[] mods = tokens.get(i).split("\\*");
            Drawable layer = i > 0 ? named(mods[0]) : first;
            if (layer == null)
                continue;
            float[] scale = {1f, 1f};
            String align = "";
            String[] offset = {"0", "0"};
            for (int m = 1; m < mods.length; m++) {
                if (mods[m].startsWith("scale"))
                    scale = factors(mods[m]);
                else for (String part : mods[m].split("\\|")) {
                    String value = part.substring(part.indexOf('=') + 1);
                    if (part.startsWith("ALIGN="))
                        align = value;
                    else if (part.startsWith("offset"))
                        offset[part.startsWith("offsetx") ? 0 : 1] = value;
                }
            }
            float[] box = {1f / scale[0], 1f / scale[1]};
            float[] at = new float[2];
            for (int k = 0; k < 2; k++) {
                String side = align.length() == 2 ? align.substring(1 - k, 2 - k) : ""; // x: L / R, y: T / B
                at[k] = (side.matches("[LT]") ? 0f : side.matches("[RB]") ? 1f - box[k] : (1f - box[k]) / 2)
                        + (offset[k].endsWith("%") ? Float.parseFloat(offset[k].replace("%", "")) / 100 * box[k]
                                : Float.parseFloat(offset[k]) / (k == 0 ? width : height));
            }
            layers.add(layer);
            insets.add(new float[] {at[0], at[1], 1f - at[0] - box[0], 1f - at[1] - box[1]});
        }
        return new android.graphics.drawable.LayerDrawable(layers.toArray(new Drawable[0])) {
            @Override
            protected void onBoundsChange(android.graphics.Rect bounds) {
                for (int i = 0; i < insets.size(); i++) {
                    float[] inset = insets.get(i);
                    setLayerInset(i, Math.round(inset[0] * bounds.width()), Math.round(inset[1] * bounds.height()),
                            Math.round(inset[2] * bounds.width()), Math.round(inset[3] * bounds.height()));
                }
                super.onBoundsChange(bounds);
            }

            @Override
            public int getIntrinsicWidth() {
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };
    }

    /** The app's drawable of that name, or null. */
    private static Drawable named(String name) {
        int id = getDrawableId(null, name);
        return id > 0 ? getDrawable(null, id) : null;
    }

    /** "scale=F" -> {F, F}, "scaleXY=X|Y" -> {X, Y}, else {1, 1}. */
    private static float[] factors(String mod) {
        String[] xy = mod.startsWith("scale") ? mod.substring(mod.indexOf('=') + 1).split("\\|") : new String[] {"1"};
        return new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[xy.length - 1])};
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

    /**
     * Resource ids are looked up by name; -1 means an empty name or type, no context available, or a
     * lookup failure.
     */
    public static int getResourceId(Context context, String sName, String sType) {
        if( StringUtils.valueOrDefault(sName, "").length() == 0 ) {
            return -1;
        }

        if( StringUtils.valueOrDefault(sType, "").length() == 0 ) {
            return -1;
        }

        // A null context falls back to the application context.
        if(context == null) {
            context = ApplicationCustom.getAppContext();
        }

        if (context == null){
            return -1;
        }

        try {
            // getIdentifier itself returns 0 when no resource has that name, so callers can get
            // either 0 or -1 for a missing resource.
            return context.getResources().getIdentifier(sName, sType, context.getPackageName());
        }
        catch(Exception ex) {
            return -1;
        }
    }

    public static int getDrawableId(Context context, String sName) {
        return getResourceId(context, sName, "drawable");
    }

    public static int getRawId(Context context, String sName) {
        return getResourceId(context, sName, "raw");
    }
}
