package app.animation;

import model.Element;

/** Captions of elements in lists. */
public class ElementNames {
    public static class Description {
        public final String text;

        Description(String text) {
            this.text = text;
        }
    }

    /** The element's description, else the app's (app's own element), else def. */
    public static Description describe(Element element, Element app, String def) {
        String text = element == null ? null : element.get("description");
        if ((text == null || text.length() == 0) && app != null)
            text = app.get("description");
        return new Description(text == null || text.length() == 0 ? def : text);
    }
}
