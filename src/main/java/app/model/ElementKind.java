package app.model;

import model.Element;

/** What kind of element a type and id name. */
public class ElementKind {
    public static boolean isGroup(int type, int id) {
        return type == Element.GROUP && id >= 0;
    }
}
