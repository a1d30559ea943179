package app.animation;

import model.Element;

/** The names the screens show for a stored element. */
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
}
