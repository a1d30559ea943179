package app.animation;

import model.Element;
import util.StringUtils;

/** The names and descriptions the screens show for a stored element. */
public class ElementNames {
    /** The element's name, else a caption of its kind with its id. */
    public static String getDisplayName(Element element) {
        if (element == null)
            return "";
        String name = element.getName();
        if (name != null && name.trim().length() > 0)
            return name.trim();
        switch (element.getType()) {
            case Element.USER:
                return "Пользователь " + element.getId();
            case Element.GROUP:
                return "Группа " + element.getId();
            case Element.CHANNEL:
                return "Канал " + element.getId();
            default:
                return "Сервис " + element.getId();
        }
    }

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
    /** The element's title for a caption; generic when the element has no name of its own. */
    public static class Title {
        public final String text;
        public final boolean isGeneric;

        Title(String text, boolean isGeneric) {
            this.text = text;
            this.isGeneric = isGeneric;
        }

        public static Title of(Element e) {
            String name = e == null || e.getName() == null ? "" : e.getName().trim();
            return new Title(name.length() > 0 ? name : getDisplayName(e), name.length() == 0);
        }
    }
}
