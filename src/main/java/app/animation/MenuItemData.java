package app.animation;

/** One item of an option's sub-menu: its option id, look and tick icon. */
public class MenuItemData {
    public final int id;
    public final boolean hidden;
    public final boolean dividerAbove;
    public final boolean dividerBelow;
    /** The tick icon's name ("vmg_menu_tick") when the item is the current one, else null. */
    public final String icon;
    public final String caption;
    public final boolean bold;
    public final boolean indented;

    public MenuItemData(int id, boolean hidden, boolean dividerAbove, boolean dividerBelow, String icon,
                        String caption, boolean bold, boolean indented) {
        this.id = id;
        this.hidden = hidden;
        this.dividerAbove = dividerAbove;
        this.dividerBelow = dividerBelow;
        this.icon = icon;
        this.caption = caption;
        this.bold = bold;
        this.indented = indented;
    }

    public boolean isChecked() {
        return icon != null;
    }
}
