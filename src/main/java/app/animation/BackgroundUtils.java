/*
 * Sets a view's background drawable, doing nothing when the view is null.
 */
package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

public class BackgroundUtils {
    public static void setBackground(View view, Drawable drawable) {
        if (view != null)
            view.setBackground(drawable);
    }
}
