package util;

/** Small text helpers of the message lists. */
public class MessageUtils {
    /** The text without leading and trailing white space (line breaks too); null stays null. */
    public static String trimmed(String text) {
        if (text == null)
            return null;
        return text.replaceAll("^[\\s\\u00A0]+|[\\s\\u00A0]+$", "");
    }
}
