package app.animation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import ru.talvovan.app_288000025840.ApplicationCustom;

/** Unit conversions and the app's text style. */
public class ViewUtils {
    public static int dpToPx(float dp, Context context) {
        context = ApplicationCustom.contextOrDefault(context);
        if (context == null)
            return Math.round(dp);
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static float toDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** Gives a text view the font chosen in the font tests (Prefs "fonttests"), if any. */
    public static void initTextView(TextView view) {
        if (view == null)
            return;
        String fontName = Prefs.getString("fonttests", "fonttests_name", "", true);
        if (fontName.length() > 0)
            view.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
    }

    public static void applyFont(TextView view, Context context) {
        initTextView(view);
    }

    /** The app's plain text: 16sp. */
    public static void applyDefaultStyle(TextView view) {
        if (view != null)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /** A text scale in percent as a factor: 100 gives 1.0. */
    public static float getScaleFactor(int percent) {
        return percent > 0 ? percent / 100f : 1f;
    }

    /** Multiplies the view's text size by scale; a scale of 0 or less leaves it. */
    public static void applyTextScale(TextView view, float scale) {
        if (view != null && scale > 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
    }

    /** The app's font and plain text size for a text view. */
    public static void applyStyle(TextView view) {
        initTextView(view);
        applyDefaultStyle(view);
    }

    public static void prepare(TextView view) {
        applyStyle(view);
    }

    /** Back to the plain style before a row is bound again. */
    public static void resetStyle(TextView view, Object unused) {
        if (view != null)
            view.setTypeface(Typeface.DEFAULT);
    }

    /** The font named fontName (empty or null: the default). */
    public static void applyFont(TextView view, String fontName) {
        if (view != null && fontName != null && fontName.length() > 0)
            view.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
    }

    public static void applyStyle(TextView view, Object unused) {
        applyDefaultStyle(view);
    }

    public static void applyDefaultStyle(TextView view, Context context) {
        applyFont(view, context);
        applyDefaultStyle(view);
    }

    /** The text size in sp. */
    public static void setFontSize(TextView view, float sp) {
        if (view != null && sp > 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }
}
