package model;

import java.util.HashMap;

/**
 * A user, contact group (department), channel, community or service as the app stores it after a
 * sync. Its kind is the app's type code ("type:id" keys): 1 channel, 2 user, 3 department,
 * 4 community, 5 service.
 */
public class Element {
    public static final int CHANNEL = 1;
    public static final int USER = 2;
    public static final int GROUP = 3;
    public static final int COMMUNITY = 4;
    public static final int SERVICE = 5;

    public final int kind;
    public final int id;
    public final String name;
    /** The other fields the server sent, as text. */
    public final HashMap<String, String> fields = new HashMap<String, String>();

    public Element(int kind, int id, String name) {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    public String get(String field) {
        return fields.get(field);
    }

    private String renamed;
    private boolean isRenamed;
    private String avatarUrl;

    /** The element's type code (its kind). */
    public int getType() {
        return kind;
    }

    public int getId() {
        return id;
    }

    /** The icon's resource name ("@drawable;name") the server gave, or "". */
    public String getIconPath() {
        String icon = get("icon");
        return icon == null ? "" : icon;
    }

    /** The count the server sent for field "alarm_<kind>" (3: new items of a service); 0 if none. */
    public int getAlarmCount(int alarmKind) {
        return util.StringUtils.parseIntOr(get("alarm_" + alarmKind), 0);
    }

    /** Whether the element has a forum (channel) of its own. */
    public boolean hasForum() {
        return "true".equals(get("has_forum"));
    }

    /** A drawable and whether it may be cached under the name it was loaded by. */
    public static class LoadResult {
        public final android.graphics.drawable.Drawable drawable;
        public final boolean cacheable;

        public LoadResult(android.graphics.drawable.Drawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }
    }

    /**
     * The icon named term ("@drawable;name"), else the element's own icon, else a plain tile in
     * its colour; only a named icon that was found is cacheable.
     */
    public LoadResult loadDrawable(String term) {
        android.graphics.drawable.Drawable d = app.animation.ResourceUtils.getDrawableByName(term);
        if (d != null)
            return new LoadResult(d, true);
        return new LoadResult(drawableOf(this), false);
    }

    /** The element's text colour: its "color" field, else the app's blue. */
    public static String colorOf(Element element) {
        String color = element == null ? null : element.get("color");
        if (color != null && color.matches("#[0-9A-Fa-f]{6}"))
            return color;
        return "#4653C8";
    }

    /** The element's icon, else a tile in its colour. */
    public static android.graphics.drawable.Drawable drawableOf(Element element) {
        if (element == null)
            return null;
        android.graphics.drawable.Drawable d = app.animation.ResourceUtils.getDrawableByName(element.getIconPath());
        if (d != null)
            return d;
        return new android.graphics.drawable.ColorDrawable(android.graphics.Color.parseColor(colorOf(element)));
    }

    /** The name the screen gave this element, else the stored one. */
    public String getName() {
        return isRenamed ? renamed : name;
    }

    public void setName(String newName) {
        renamed = newName;
        isRenamed = true;
    }

    public String getAvatarUrl() {
        return avatarUrl != null ? avatarUrl : get("avatar_url");
    }

    public void setAvatarUrl(String url) {
        avatarUrl = url;
    }

    /** The element's avatar once it is loaded (app.animation.ImageLoader), else null. */
    public static android.graphics.drawable.Drawable getAvatarDrawable(Element element) {
        if (element == null)
            return null;
        String url = element.getAvatarUrl();
        return (url == null || url.length() == 0) ? null : app.animation.ImageLoader.loadDrawable(url);
    }

    public String getTitle() {
        return name;
    }
}
