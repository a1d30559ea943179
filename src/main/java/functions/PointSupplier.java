package functions;

import android.graphics.Point;

/** Hands out a point when asked (the mark editor: the screen's size). */
public interface PointSupplier {
    Point getPoint();
}
