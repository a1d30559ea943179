/*
 * Holds one row of the services catalogue as final values. The six-argument constructor describes
 * a service; the no-argument constructor builds the "Ещё" row, whose fields are placeholders.
 */
package app.adapter;

import model.Element;

/** A row of the services catalogue: a service, or (more) the "Ещё" row that loads the next page. */
public class ApplicationItem {
    public final boolean more;
    private final int type;
    private final int id;
    private final String title;
    private final String parentName;
    private final String iconName;
    private final Element element;

    public ApplicationItem(int type, int id, String title, String parentName, String iconName, Element element) {
        // A service row is never the "Ещё" row.
        this.more = false;
        this.type = type;
        this.id = id;
        this.title = title;
        this.parentName = parentName;
        this.iconName = iconName;
        this.element = element;
    }

    /** The "Ещё" row. */
    public ApplicationItem() {
        this.more = true;
        // Type and id are -1, the strings are empty and the element is null, so callers should
        // check more before reading them.
        this.type = -1;
        this.id = -1;
        this.title = "";
        this.parentName = "";
        this.iconName = "";
        this.element = null;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getParentName() {
        return parentName;
    }

    public String getIconName() {
        return iconName;
    }

    public Element getElement() {
        return element;
    }
}
