package util;

/** The parameters that name the message an image of it belongs to (msg_type, msg_id). */
public class UrlParams {
    /** base with "msg_type=&lt;type&gt;&amp;msg_id=&lt;id&gt;" added; just the parameters for a null base. */
    public static String build(String base, int type, int id) {
        String params = "msg_type=" + type + "&msg_id=" + id;
        if (base == null || base.length() == 0)
            return params;
        return base + (base.contains("?") ? "&" : "?") + params;
    }
}
