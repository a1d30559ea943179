package app.animation;

import model.Element;
import util.StringUtils;

/** How an element is named and dated in lists. */
public class ElementNames {
    /** A time as shown: its text. */
    public static class Time {
        public final String text;

        Time(String text) {
            this.text = text;
        }
    }

    /** The element's name ("" for none). */
    public static String getTitle(Element e) {
        return e == null || e.name == null ? "" : e.name;
    }

    /** The element's time (its "time" field, s) as "dd.MM.yyyy HH:mm"; "" without one. */
    public static Time getTime(Element e) {
        long time = e == null ? 0 : StringUtils.parseLong(e.get("time"), 0);
        return new Time(time > 0 ? StringUtils.formatTime(time, true) : "");
    }
}
