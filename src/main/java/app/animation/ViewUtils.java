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

    /** Sets the text size in sp. */
    public static void applyTextSize(TextView view, float sp) {
        if (view != null)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public static void applyBold(TextView view, Context context) {
        if (view != null)
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    /** The app's plain text: its font (font tests) and 16sp. */
    public static void applyTextStyle(TextView view, Context context) {
        initTextView(view);
        applyDefaultStyle(view);
    }

    public static void setFont(TextView view, Typeface typeface) {
        if (view != null && typeface != null)
            view.setTypeface(typeface);
    }

    /** The font family named fontName ("" keeps the view's). */
    public static void setFontStyle(TextView view, String fontName) {
        if (view != null && fontName != null && fontName.length() > 0)
            view.setTypeface(Typeface.create(fontName, view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle()));
    }

    /** The app's small text: its font and 13sp. */
    public static void setSmallFont(TextView view, Context context) {
        initTextView(view);
        applyTextSize(view, 13);
    }

    // ---- community and home page: text sizes by the user's text scale (percent) ----

    /** The text size in sp (0 or less keeps the view's). */
    public static void setTextSize(TextView view, float sp) {
        if (view != null && sp > 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /** The app's font and its text size by scale percent. */
    public static void styleText(TextView view, Context context, float scalePercent) {
        applyFont(view, context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f * getScaleFactor(Math.round(scalePercent)));
    }

    /** A text view gets the app's font and plain size; other views keep their look. */
    public static void applyStyle(android.view.View view) {
        if (view instanceof TextView) {
            initTextView((TextView) view);
            applyDefaultStyle((TextView) view);
        }
    }

    /** The app's font at sp size. */
    public static void applyStyle(TextView view, float sp) {
        if (view == null)
            return;
        initTextView(view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /** The app's font and plain size, wrapped within maxWidth pixels. */
    public static void adjustTextSize(TextView view, Context context, float maxWidth) {
        if (view == null)
            return;
        applyFont(view, context);
        applyDefaultStyle(view);
        if (maxWidth > 0)
            view.setMaxWidth(Math.round(maxWidth));
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null)
            view.setText(text == null ? "" : text);
    }

    /** The menu's titles at the user's text scale. */
    public static void styleMenu(android.view.Menu menu, Context context) {
        if (menu == null)
            return;
        float factor = getScaleFactor(Math.round(element.AppSettings.getTextScale()));
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            android.text.SpannableString title = new android.text.SpannableString(item.getTitle());
            title.setSpan(new android.text.style.RelativeSizeSpan(factor), 0, title.length(), 0);
            item.setTitle(title);
        }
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

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    public static void applyTypeface(TextView view, Context context) {
        initTextView(view);
    }

    public static void setTextSizeSp(TextView view, float sp) {
        setTextSize(view, sp);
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

    // ---- notes ----

    /** The text size (sp) the note screen's rows are scaled from. */
    public static float baseTextSize = 12f;

    public static void setTextSize(TextView view, Context context, float sp) {
        setTextSize(view, sp);
    }

    /** The app's font for a text view (other views are left as they are). */
    public static void applyFont(android.view.View view) {
        if (view instanceof TextView)
            applyFont((TextView) view, view.getContext());
    }
    // ---- marks ----

    /** The app's font: the one chosen in the font tests (Prefs "fonttests"), else the default. */
    public static Typeface getTypeface(Context context) {
        String fontName = Prefs.getString("fonttests", "fonttests_name", "", true);
        return fontName.length() > 0 ? Typeface.create(fontName, Typeface.NORMAL) : Typeface.DEFAULT;
    }

    /** Line spacing as a multiplier of the font's (1 or less keeps the plain spacing). */
    public static void applyLineSpacing(TextView view, Context context, float multiplier) {
        if (view != null)
            view.setLineSpacing(0f, multiplier > 1f ? multiplier : 1f);
    }

    /** A text size in sp, scaled by the app's text scale, in pixels. */
    public static float getScaledSize(float sp, Context context) {
        context = ApplicationCustom.contextOrDefault(context);
        float scaled = sp * getScaleFactor(Prefs.getInt("App_Settings_Prefs_File", "text_scale", 100, true));
        return context == null ? scaled : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scaled,
                context.getResources().getDisplayMetrics());
    }

    // ---- the element screen ----

    public static void setTextColor(TextView view, int color) {
        if (view != null)
            view.setTextColor(color);
    }

    /** A count badge's text: white and bold. */
    public static void applyCounterStyle(TextView view, Context context) {
        if (view == null)
            return;
        view.setTextColor(0xFFFFFFFF);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }
    /** Multiplies the text size of the view, or of every text view within it, by scale. */
    public static void applyTextScale(android.view.View view, Context context, float scale) {
        if (view instanceof TextView) {
            applyTextScale((TextView) view, scale);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                applyTextScale(group.getChildAt(i), context, scale);
        }
    }

    // ---- the contact dialogs: text sizes by the user's text scale (percent) ----

    /** The app's plain text size (16sp) at the text scale scalePercent. */
    public static void setTextSizeScaled(TextView view, float scalePercent) {
        if (view != null)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f * getScaleFactor(Math.round(scalePercent)));
    }

    /** A text scale for list rows and fields: the user's scale kept within 50..200 percent. */
    public static int scaleInt(int scalePercent) {
        return Math.max(50, Math.min(200, scalePercent));
    }

    // ---- the contacts tab ----

    /** The app's text colour (near black). */
    public static void applyTextColor(TextView view, Context context) {
        if (view != null)
            view.setTextColor(0xFF1A1A1A);
    }

    /** The colour of a caption on the app's blue header (white). */
    public static void applyTextColorCaption(TextView view, Context context) {
        if (view != null)
            view.setTextColor(0xFFFFFFFF);
    }

    // ---- chat rows (MessageListAdapter) ----

    public static float spToPx(float sp, Context context) {
        Context c = ru.talvovan.app_288000025840.ApplicationCustom.contextOrDefault(context);
        return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sp,
                c.getResources().getDisplayMetrics());
    }

    /** pixels true: the text size is size pixels (else sp). */
    public static void applyTextScale(TextView view, float size, boolean pixels) {
        if (view != null && size > 0)
            view.setTextSize(pixels ? android.util.TypedValue.COMPLEX_UNIT_PX : android.util.TypedValue.COMPLEX_UNIT_SP, size);
    }

    /** An attachment's name or size: the default font, dark grey. */
    public static void applyAttachmentFont(TextView view, Context context) {
        applyDefaultFont(view, context);
        view.setTextColor(android.graphics.Color.parseColor("#333333"));
    }

    /** The date line above a day's first message: bold, grey. */
    public static void applyDateStyle(TextView view, Context context) {
        view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        view.setTextColor(android.graphics.Color.parseColor("#555555"));
    }

    /** How many lines text takes at width pixels with paint (1 for a width of 0 or less). */
    public static int countLines(CharSequence text, android.text.TextPaint paint, int width) {
        if (text == null || width <= 0)
            return 1;
        android.text.StaticLayout layout = new android.text.StaticLayout(text, paint, width,
                android.text.Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return layout.getLineCount();
    }

    public static int measureTextWidth(CharSequence text, android.text.TextPaint paint) {
        return text == null ? 0 : (int) Math.ceil(android.text.Layout.getDesiredWidth(text, paint));
    }

    /** Lays the view's text out again (after its spans changed). */
    public static void refreshText(TextView view) {
        if (view != null) {
            view.requestLayout();
            view.invalidate();
        }
    }

    /** A text style of app.style.TextStyles: its size (sp, at the user's font scale) and weight. */
    public static void applyTextStyle(TextView view, Context context, app.style.TextStyles.Style style) {
        if (view == null || style == null)
            return;
        initTextView(view);
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, style.sizeSp * element.UiSettings.getFontScale());
        view.setTypeface(view.getTypeface(), style.bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** The app's plain text style (its font and 16sp) for a text view. */
    public static void styleText(TextView view) {
        applyStyle(view);
    }
}
