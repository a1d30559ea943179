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

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    public static void applyTypeface(TextView view, Context context) {
        initTextView(view);
    }

    /** Sets the text size in sp. */
    public static void setTextSize(TextView view, float sp) {
        if (view != null && sp > 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public static void setTextSizeSp(TextView view, float sp) {
        setTextSize(view, sp);
    }

    /** The app's plain text: its font and 16sp. */
    public static void applyStyle(TextView view) {
        initTextView(view);
        applyDefaultStyle(view);
    }

    public static void applyTextStyle(TextView view) {
        applyStyle(view);
    }

    /** Buttons and fields: the app's font; their size stays the widget's own. */
    public static void applyWidgetStyle(TextView view) {
        initTextView(view);
    }

    /** Captions: the app's font, 14sp. */
    public static void applyCaptionStyle(TextView view) {
        initTextView(view);
        setTextSize(view, 14);
    }

    public static void applyTitleStyle(TextView view) {
        initTextView(view);
        setTextSize(view, 22);
    }

    public static void applyDescStyle(TextView view) {
        initTextView(view);
        setTextSize(view, 16);
    }

    /** A text size (sp) scaled by the app's text scale (Prefs text_scale, percent). */
    public static int getScaledSize(int sp) {
        return Math.round(sp * getScaleFactor(Prefs.getInt("App_Settings_Prefs_File", "text_scale", 100, true)));
    }

    public static float pxToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /** Extra space between lines, in pixels. */
    public static void setLineSpacingExtra(TextView view, float extra) {
        if (view != null)
            view.setLineSpacing(extra, 1f);
    }

    /** The system's default font. */
    public static void applyDefaultFont(TextView view, Context context) {
        if (view != null)
            view.setTypeface(Typeface.DEFAULT);
    }
}
