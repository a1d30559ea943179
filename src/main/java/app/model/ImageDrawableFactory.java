package app.model;

import android.graphics.drawable.Drawable;

import app.animation.ResourceUtils;
import model.Element;

/** The status image of an element: "status_icon" from the server, else none. */
public class ImageDrawableFactory {
    /** null for no element; large asks for the "_large" variant when there is one. */
    public static Drawable get(Element element, boolean large) {
        if (element == null)
            return null;
        String icon = element.get("status_icon");
        if (icon == null || icon.length() == 0)
            return null;
        Drawable d = large ? ResourceUtils.getDrawableByName(icon + "_large") : null;
        return d != null ? d : ResourceUtils.getDrawableByName(icon);
    }
}
