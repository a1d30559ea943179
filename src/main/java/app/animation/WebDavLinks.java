package app.animation;

/**
 * Links to files on the user's WebDAV stores: "webdav://host/path" (or "webdavs://"), with
 * "#setting=N" naming the store's setting; the settings' addresses are in Prefs "webdav".
 */
public class WebDavLinks {
    public static class WebDavLink {
        public boolean matched;
        /** The file's http(s) address. */
        public String url;
        /** The setting named in the link, -1 for none. */
        public int settingIndex = -1;
    }

    public static boolean isEnabled() {
        return AppFeatures.isFilesEnabled();
    }

    public static WebDavLink parse(String link) {
        WebDavLink result = new WebDavLink();
        if (link == null)
            return result;
        String scheme = link.startsWith("webdavs://") ? "https://" : link.startsWith("webdav://") ? "http://" : null;
        if (scheme == null)
            return result;
        String rest = link.substring(link.indexOf("://") + 3);
        int hash = rest.indexOf("#setting=");
        if (hash >= 0) {
            result.settingIndex = util.StringUtils.parseIntOr(rest.substring(hash + 9), -1);
            rest = rest.substring(0, hash);
        }
        result.matched = true;
        result.url = scheme + rest;
        return result;
    }

    /** url when it lies on the store of setting index, else null. */
    public static String findSettingUrl(String url, int index) {
        String base = Prefs.getString("webdav", "setting_" + index + "_url", "", true);
        return base.length() > 0 && url != null && url.startsWith(base) ? url : null;
    }

    /**
     * url on the store of setting index: an address on it as it is, a path ("/dir/file") joined
     * to the store's address; null when there is no such setting or url lies elsewhere.
     */
    public static String resolveUrl(String url, int index) {
        String base = Prefs.getString("webdav", "setting_" + index + "_url", "", true);
        if (url == null || url.length() == 0 || base.length() == 0)
            return null;
        if (url.startsWith("http://") || url.startsWith("https://"))
            return findSettingUrl(url, index);
        java.net.URI baseUri = java.net.URI.create(base);
        return baseUri.resolve(url.startsWith("/") ? url : baseUri.getPath() + url).toString();
    }

    /** The name the user gave the store of setting index. */
    public static String getSettingName(int index) {
        return Prefs.getString("webdav", "setting_" + index + "_name", "WebDAV", true);
    }

    /** The first setting whose store holds url, -1 for none. */
    public static int findSettingIndex(String url) {
        for (int i = 0; Prefs.getString("webdav", "setting_" + i + "_url", "", true).length() > 0; i++) {
            if (findSettingUrl(url, i) != null)
                return i;
        }
        return -1;
    }
}
