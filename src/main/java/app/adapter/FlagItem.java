package app.adapter;

/** A row of a spinner: a caption with its icon, and the icon of its drop-down row; animated icons rock. */
public class FlagItem {
    public final String name;
    public final String icon;
    public final boolean animated;
    public final String dropIcon;
    public final boolean dropAnimated;

    public FlagItem(String name, String icon, boolean animated, String dropIcon, boolean dropAnimated) {
        this.name = name;
        this.icon = icon;
        this.animated = animated;
        this.dropIcon = dropIcon;
        this.dropAnimated = dropAnimated;
    }

    @Override
    public String toString() {
        return name;
    }
}
