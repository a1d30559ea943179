package app.animation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** Addresses as messages carry them: URL-encoded (a file_url of a message's files_json block). */
public class UrlCodec {
    /** The decoded address; the text itself when it is not validly encoded. */
    public static String decode(String url) {
        if (url == null)
            return null;
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return url;
        }
    }
}
