package listener;

import android.graphics.Point;

/** The size of the screen a controller lays out on. */
public interface ScreenSizeProvider {
    Point getScreenSize();
}
