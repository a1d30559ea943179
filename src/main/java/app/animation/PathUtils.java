package app.animation;

import java.util.ArrayList;

/** Folder addresses on a WebDAV store. */
public class PathUtils {
    /** A folder address: a root address and the path segments below it. */
    public static class PathBuilder {
        private String root = "";
        private final ArrayList<String> segments = new ArrayList<String>();

        public void setRoot(String root) {
            this.root = root == null ? "" : (root.endsWith("/") ? root : root + "/");
        }

        /** Adds a segment; one holding "/" adds each of its parts. */
        public void add(String segment) {
            if (segment == null)
                return;
            for (String part : segment.split("/")) {
                if (part.length() > 0)
                    segments.add(part);
            }
        }

        /** The folder address of builder: its root, then each segment encoded, ending in "/". */
        public static String build(PathBuilder builder) {
            StringBuilder url = new StringBuilder(builder.root);
            for (String segment : builder.segments)
                url.append(encode(segment)).append('/');
            return url.toString();
        }
    }

    /** One path segment, percent-encoded as a URL path needs it. */
    public static String encode(String segment) {
        return android.net.Uri.encode(segment);
    }

    /** The decoded last segment of a file or folder address. */
    public static String getName(String url) {
        if (url == null)
            return "";
        String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return android.net.Uri.decode(path.substring(path.lastIndexOf('/') + 1));
    }

    /** The address of the folder that holds url, null for a root. */
    public static String getParent(String url) {
        if (url == null)
            return null;
        String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        int slash = path.lastIndexOf('/');
        if (slash < 0 || path.lastIndexOf("//") == slash - 1)
            return null;
        return path.substring(0, slash + 1);
    }
}
