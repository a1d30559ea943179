package app.element;

import android.graphics.drawable.GradientDrawable;

/** The app's plain shapes. */
public class Shapes {
    /** A count badge's background: a rounded rectangle of the colour. */
    public static class CounterBackground extends GradientDrawable {
        public CounterBackground(int color) {
            setShape(GradientDrawable.RECTANGLE);
            setCornerRadius(100f);
            setColor(color);
        }
    }
}
