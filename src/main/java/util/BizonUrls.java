package util;

import core.AppLog;

/**
 * Links to the images of a message: "talvovan-img://<ser>/<num>/<index>?url=<address>", the message's
 * key, the image's index among its images and the address the image opens at otherwise.
 */
public class BizonUrls {
    private static final String PREFIX = "talvovan-img://";

    /** The part after the prefix, or null when link is not an image link. */
    public static String extractImageRef(String link) {
        return link != null && link.startsWith(PREFIX) ? link.substring(PREFIX.length()) : null;
    }

    public static AppLog.ElementId getElementId(String ref) {
        StringUtils.SplitIterator it = new StringUtils.SplitIterator(ref);
        int ser = it.nextInt("/", -1);
        int num = it.nextInt("/", -1);
        return new AppLog.ElementId(ser, num);
    }

    public static int getImageIndex(String ref) {
        StringUtils.SplitIterator it = new StringUtils.SplitIterator(ref);
        it.nextPart("/");
        it.nextPart("/");
        return it.nextInt("?", -1);
    }

    /** The address in "?url=", else the link itself. */
    public static String getTargetUrl(String link) {
        int at = link == null ? -1 : link.indexOf("?url=");
        if (at < 0)
            return link;
        try {
            return java.net.URLDecoder.decode(link.substring(at + 5), "UTF-8");
        } catch (Exception e) {
            return link;
        }
    }
}
