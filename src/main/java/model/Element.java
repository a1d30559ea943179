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

    /** Whether the element has a forum: the server's "has_forum", else channels and communities. */
    public boolean hasForum() {
        if (get("has_forum") != null)
            return "true".equals(get("has_forum"));
        int type = getType();
        return type == CHANNEL || type == COMMUNITY;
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

    /** The name the screen gave this element, else (none or an empty one given) the stored one. */
    public String getName() {
        return isRenamed && renamed != null && renamed.length() > 0 ? renamed : name;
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

    // ---- forums: the element's type code, its forum, its children and its place in lists ----

    /** The element's type code: 1 channel, 2 user, 3 department (contact group), 4 community, 5 service. */
    public int getType() {
        int type = util.StringUtils.parseIntOr(fields.get("type"), -1);
        return type >= 0 ? type : kind;
    }

    public int getForumId() {
        return id;
    }

    /** The element's key on the server: "type-id". */
    public String getMinitelId() {
        return getType() + "-" + id;
    }

    public String getTitle() {
        return name;
    }

    /** The elements a user belongs to. */
    public static class Children {
        private final java.util.HashSet<Element> elements;

        Children(java.util.HashSet<Element> elements) {
            this.elements = elements;
        }

        /** A copy: the caller may remove from it. */
        public java.util.HashSet<Element> getElements() {
            return new java.util.HashSet<Element>(elements);
        }
    }

    /** For the signed-in user: the channels and communities the sync marks joined. */
    public Children getChildren() {
        java.util.HashSet<Element> set = new java.util.HashSet<Element>();
        if (this == ChatFactory.getUser()) {
            for (Element e : ChatFactory.getAll(CHANNEL))
                if ("true".equals(e.get("joined")))
                    set.add(e);
        }
        return new Children(set);
    }

    public boolean isJoined(int type, int forumId) {
        for (Element e : getChildren().getElements())
            if (e.getType() == type && e.getForumId() == forumId)
                return true;
        return false;
    }

    /** An element the user has hidden from the lists (the sync's "excluded"). */
    public static boolean isExcluded(Element e) {
        return e != null && "true".equals(e.get("excluded"));
    }

    public static boolean isSameElement(Object a, Object b) {
        return a instanceof Element && a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Element))
            return false;
        Element other = (Element) o;
        return other.kind == kind && other.id == id && other.getType() == getType();
    }

    @Override
    public int hashCode() {
        return kind * 31 * 31 + getType() * 31 + id;
    }

    @Override
    public String toString() {
        return getType() + ":" + id + " " + name;
    }

    /** An element key as text: "type:id". */
    public static String formatElementId(int type, int id) {
        return type + ":" + id;
    }

    public static String format(int type, int id) {
        return formatElementId(type, id);
    }

    /** "type:id" -> its two numbers; -1 for a missing or bad part. */
    public static core.AppLog.ElementId parseElementId(String text) {
        util.StringUtils.SplitIterator it = new util.StringUtils.SplitIterator(text);
        int type = it.nextInt(":", -1);
        int id = it.nextInt(":", -1);
        return new core.AppLog.ElementId(type, id);
    }

    public static core.AppLog.ElementId parse(String text) {
        return parseElementId(text);
    }

    /** Whether the signed-in user is a member of this element (the sync's "joined"). */
    public boolean isJoinedBy() {
        return "true".equals(get("joined"));
    }

    /** The element's topic within its forum; elements themselves have none (0). */
    public int getTopicId() {
        return 0;
    }

    /** The key of a forum as the server names it ("type-id") -> its type and id. */
    public static core.AppLog.ElementId idFromKey(String key) {
        util.StringUtils.SplitIterator it = new util.StringUtils.SplitIterator(key);
        int type = it.nextInt("-", -1);
        int id = it.nextInt("-", -1);
        return new core.AppLog.ElementId(type, id);
    }

    /** The drawable shown for an element without a loaded image: a user's or a group's. */
    public static android.graphics.drawable.Drawable getPlaceholder(Element element) {
        int color = element != null && element.getType() == 2 ? 0xFF8FA8C8 : 0xFFA8C88F;
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    /** An image load: the drawable when it is in the memory cache, else null while it loads. */
    public static class ImageResult {
        public final android.graphics.drawable.Drawable drawable;

        ImageResult(android.graphics.drawable.Drawable drawable) {
            this.drawable = drawable;
        }
    }

    private static final java.util.HashMap<String, android.graphics.drawable.Drawable> IMAGES =
            new java.util.HashMap<String, android.graphics.drawable.Drawable>();
    private static final java.util.HashSet<String> LOADING = new java.util.HashSet<String>();

    /**
     * The image at url (relative to the server's base): from the cache, else loaded off the main
     * thread; once loaded, message 86 (obj the owner's id) tells the lists to redraw, and a failed
     * load is tried again at the next call. Null for no url.
     */
    public static ImageResult loadImage(final String url, boolean round, boolean cache, Object options,
                                        String cacheKey, String alt, final core.AppLog.ElementId owner) {
        if (url == null || url.length() == 0)
            return null;
        synchronized (IMAGES) {
            if (IMAGES.containsKey(url))
                return new ImageResult(IMAGES.get(url));
            if (!LOADING.add(url))
                return new ImageResult(null);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.graphics.drawable.Drawable d = null;
                try {
                    String full = core.AppLog.resolveUrl(url);
                    java.io.InputStream in = new java.net.URL(full).openStream();
                    android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null)
                        d = new android.graphics.drawable.BitmapDrawable(
                                ru.talvovan.app_288000025840.ApplicationCustom.getAppContext().getResources(), bitmap);
                } catch (Exception e) {
                    app.animation.Logger.warn("IMG", "cannot load " + url + ": " + e);
                }
                synchronized (IMAGES) {
                    if (d != null)
                        IMAGES.put(url, d);
                    LOADING.remove(url);
                }
                if (d != null)
                    app.animation.DelayedRunner.sendMessage(app.animation.ImageLoader.MSG_IMAGE_LOADED, 0, 0, owner);
            }
        }, "image").start();
        return new ImageResult(null);
    }

    /** The colour an element's text is drawn in: grey for an excluded one, else near black. */
    public static String getTextColor(Element e) {
        return isExcluded(e) ? "#8A8A8A" : "#1A1A1A";
    }

    /** The element's image (its "avatar_url"), else emptySpec's drawable until it is loaded. */
    public ImageResult getImage(Object options, String emptySpec) {
        ImageResult loaded = loadImage(get("avatar_url"), true, true, options, get("avatar_url"), name,
                new core.AppLog.ElementId(getType(), id));
        if (loaded != null && loaded.drawable != null)
            return loaded;
        return new ImageResult(app.animation.ResourceUtils.getDrawable(emptySpec));
    }

    // ---- notes ----

    /** A note of the user (kind -10, not an element of the sync's lists), kept by app.sync.SyncService. */
    public static class NoteRecord extends Element {
        public static final int KIND = -10;
        /** 1 when text is the app's stored form, 0 when it is the server's (entity-encoded) form. */
        public int richText;
        public String text = "";
        public int format;
        public int subformat;
        /** The number of the note's past versions. */
        public int changes;

        public NoteRecord(int id, String name) {
            super(KIND, id, name);
        }

        /** Takes the server's fields of the note. */
        public void update(org.json.JSONObject json) {
            richText = 0;
            text = json.optString("text");
            format = json.optInt("format");
            subformat = json.optInt("subformat");
            org.json.JSONArray versions = json.optJSONArray("versions");
            changes = versions == null ? 0 : versions.length();
            String[] keys = {"desktop", "bg", "element_type", "formatting", "deleted"};
            for (String key : keys)
                fields.put(key, json.optString(key));
        }

        public String getFormatting() {
            return util.StringUtils.orDefault(get("formatting"), "");
        }

        /** The type code of the element the note belongs to (13: a note of its own). */
        public int getElementType() {
            return util.StringUtils.parseIntOr(get("element_type"), 13);
        }

        public int getElementId() {
            return id;
        }

        /** "#rrggbb", or "" for the default background. */
        public String getBackgroundColor() {
            return util.StringUtils.orDefault(get("bg"), "");
        }

        public boolean isDeleted() {
            return "true".equals(get("deleted"));
        }

        public String getDesktop() {
            return util.StringUtils.orDefault(get("desktop"), "");
        }
    }

    /** The element's type code (1 channel, 2 user, 3 department, 4 community, 5 service). */
    public int getTypeId() {
        return getType();
    }

    /** Whether a parsed "type:id" names an element: a known type and an id above 0. */
    public static boolean isValid(core.AppLog.ElementId id) {
        return id != null && id.type >= CHANNEL && id.type <= SERVICE && id.id > 0;
    }

    /** "type:id", as parse reads it back; "" for null. */
    public static String toSavedString(Element element) {
        return element == null ? "" : element.getTypeId() + ":" + element.getId();
    }

    // ---- the element screen ----

    /** The flag (1..5) of the element's marks tab, as the server sent it ("tab_flag"); 0 for none. */
    public int getTabFlag() {
        return util.StringUtils.parseIntOr(get("tab_flag"), 0);
    }

    /** A message to scroll to: its server part and number; -1 when not given. */
    public static class MessageScroll {
        public final int serId;
        public final int numId;

        public MessageScroll(int serId, int numId) {
            this.serId = serId;
            this.numId = numId;
        }
    }

    /** "ser:num" -> the message to scroll to. */
    public static MessageScroll parseMessageScroll(String text) {
        core.AppLog.ElementId id = parseElementId(text);
        return new MessageScroll(id.type, id.id);
    }

    /** The field's value, def when the element has none. */
    public String getString(String field, String def) {
        String value = get(field);
        return value == null ? def : value;
    }

    // ---- the chat with a user (MessageListAdapter) ----

    /** The colour (1..5) of each mark's flag, by the mark's key, as the marks list last showed them. */
    public static final HashMap<core.AppLog.ElementId, Integer> markColors = new HashMap<core.AppLog.ElementId, Integer>();
    /** The reminder time (unix seconds) of each mark, by the mark's key. */
    public static final HashMap<core.AppLog.ElementId, Integer> reminderTimes = new HashMap<core.AppLog.ElementId, Integer>();

    /** The name shown for the element: its name, else "type:id". */
    public String getDisplayName() {
        return name != null && name.length() > 0 ? name : kind + ":" + id;
    }

    // ---- the other user's screen: contact groups ----

    /** Hidden from lists: the server's "hidden" field. */
    public boolean isHidden() {
        return "true".equals(get("hidden"));
    }

    /** "type:id" (formatElementId). */
    public static String formatId(int type, int id) {
        return formatElementId(type, id);
    }

    /** "type:id" -> its two numbers (parseElementId). */
    public static core.AppLog.ElementId parseId(String text) {
        return parseElementId(text);
    }

    /** Closed to changes: the server's "locked" field. */
    public boolean isLocked() {
        return "true".equals(get("locked"));
    }

    /** Orders elements by their shown name, ignoring case. */
    public static java.util.Comparator<Element> nameComparator() {
        return new java.util.Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }

    /** A contact group of the signed-in user (the sync's "groups"); target: the element it stands for, if any. */
    public static class ElementTarget extends Element {
        public Element target;

        public ElementTarget(int id, String name) {
            super(GROUP, id, name);
        }

        /** Whether the stored contact userId is in this group. */
        public boolean isMemberOf(int userId) {
            Element contact = ChatFactory.find(USER, userId);
            return contact != null && String.valueOf(id).equals(contact.get("group_id"));
        }
    }

    // ---- the contacts tab ----

    /** The number of users the element has (the server's "members"); 0 when it sent none. */
    public int getUserCount() {
        return util.StringUtils.parseIntOr(get("members"), 0);
    }

    /** For a contact group: the stored contacts in it; else getUserCount. */
    public int getMemberCount() {
        if (kind != GROUP)
            return getUserCount();
        int count = 0;
        for (Element e : ChatFactory.getAll(USER))
            if (String.valueOf(id).equals(e.get("group_id")))
                count++;
        return count;
    }

    /** Sets the element's status: its text, an extra line and the time (unix seconds) it was set. */
    public void setStatus(String text, String extra, int time) {
        fields.put("status", text == null ? "" : text);
        fields.put("status_extra", extra == null ? "" : extra);
        fields.put("status_time", String.valueOf(time));
    }

    /** The status text, "" for none. */
    public String getStatusText() {
        return util.StringUtils.orDefault(get("status"), "");
    }

    /** Whether arg names el: el itself, its "type:id" key, or a list holding one of these. */
    public static boolean matches(Object arg, Element el) {
        if (arg == null || el == null)
            return false;
        if (arg instanceof java.util.Collection) {
            for (Object o : (java.util.Collection<?>) arg)
                if (matches(o, el))
                    return true;
            return false;
        }
        if (arg instanceof core.AppLog.ElementId) {
            core.AppLog.ElementId key = (core.AppLog.ElementId) arg;
            return key.type == el.getType() && key.id == el.getId();
        }
        return el.equals(arg);
    }

    /**
     * A list row's picture: the photo at url once loaded (cacheable under term), else the icon
     * fallbackIcon names ("@drawable;name"), else a placeholder; the photo loads off the main thread
     * and message 86 (obj owner) asks the lists to redraw.
     */
    public static LoadResult loadElement(String term, boolean round, boolean cache, Object options, String url,
                                         String fallbackIcon, core.AppLog.ElementId owner) {
        ImageResult image = loadImage(url, round, cache, options, term, null, owner);
        if (image != null && image.drawable != null)
            return new LoadResult(image.drawable, cache);
        android.graphics.drawable.Drawable d = app.animation.ResourceUtils.getDrawableByName(fallbackIcon);
        return new LoadResult(d != null ? d : getPlaceholder(null), false);
    }
}
