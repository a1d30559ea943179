package counter;

import app.animation.Prefs;
import model.Element;

/**
 * Read tracking per element ("Отслеживать прочтение"): when on, each message of the element's
 * channel is marked read by itself. Kept in Prefs section "complex_scheme" under "type:id".
 */
public class ComplexScheme {
    private static final String SECTION = "complex_scheme";

    public static boolean isEnabled(int type, int id) {
        return Prefs.getBoolean(SECTION, Element.formatElementId(type, id), false, true);
    }

    public static boolean isEnabled(Element element) {
        return element != null && isEnabled(element.getType(), element.getId());
    }

    public static void setEnabled(Element element, boolean enabled) {
        if (element != null)
            Prefs.putBoolean(SECTION, Element.formatElementId(element.getType(), element.getId()), enabled, true);
    }
}
