package util;

/** A note's text as the server keeps it (HTML entities for &, <, >, "), read back as plain text. */
public class TextCodec {
    public static String decode(String text) {
        if (text == null)
            return "";
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
