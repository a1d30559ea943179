package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Walks the options of an HTML select: each hasNext() moves to the next &lt;option&gt;, whose
 * attributes and label are then read.
 */
public class QueryParams {
    private static final Pattern OPTION =
            Pattern.compile("<option\\b([^>]*)>(.*?)</option>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTRIBUTE =
            Pattern.compile("([A-Za-z_:][-A-Za-z0-9_:.]*)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    private final Matcher matcher;
    private String attributes = "";
    private String label = "";

    public QueryParams(String html) {
        matcher = OPTION.matcher(html == null ? "" : html);
    }

    /** The first element named tag (start tag to end tag) in html, else def. */
    public static String extractTag(String html, String tag, String def) {
        if (html == null)
            return def;
        Matcher m = Pattern.compile("<" + tag + "\\b.*?</" + tag + "\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(html);
        return m.find() ? m.group() : def;
    }

    public boolean hasNext() {
        if (!matcher.find())
            return false;
        attributes = matcher.group(1);
        label = matcher.group(2).replaceAll("<[^>]*>", "").trim();
        return true;
    }

    /** The value of the current option's attribute name ("" for a bare attribute), else def. */
    public String getValue(String name, String def) {
        Matcher m = ATTRIBUTE.matcher(attributes);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                for (int g = 2; g <= 4; g++) {
                    if (m.group(g) != null)
                        return m.group(g);
                }
                return "";
            }
        }
        return def;
    }

    public String getLabel() {
        return label;
    }

    /** "a=1&b=2" -> {a=1, b=2}, names and values URL-decoded. */
    public static java.util.HashMap<String, String> parse(String query) {
        java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
        if (query == null)
            return map;
        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            try {
                String name = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(name, value);
            } catch (Exception e) {
                map.put(pair, "");
            }
        }
        return map;
    }

    /** The text inside the first <key>...</key> of info, else def. */
    public static String getString(String info, String key, String def) {
        if (info == null)
            return def;
        Matcher m = Pattern.compile("<" + Pattern.quote(key) + ">(.*?)</" + Pattern.quote(key) + ">", Pattern.DOTALL)
                .matcher(info);
        return m.find() ? m.group(1) : def;
    }

    public static int getInt(String info, String key, int def) {
        String value = getString(info, key, null);
        return value == null ? def : StringUtils.parseIntOr(value, def);
    }
}
