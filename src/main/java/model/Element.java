package model;

import java.util.HashMap;

/** A user, contact group, channel or service as the app stores it after a sync. */
public class Element {
    public static final int USER = 0;
    public static final int GROUP = 1;
    public static final int CHANNEL = 2;
    public static final int SERVICE = 3;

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

    public int getType() {
        return kind;
    }

    public int getId() {
        return id;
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
}
