package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Null-safe string helpers. */
public class StringUtils {
    /** Walks a string part by part, each part ending at the separator given for it. */
    public static class SplitIterator {
        private final String text;
        private int position = 0;

        public SplitIterator(String text) {
            this.text = text == null ? "" : text;
        }

        /** The text up to the next separator (or the end); "" when nothing is left. */
        public String nextPart(String separator) {
            if (position > text.length())
                return "";
            int end = text.indexOf(separator, position);
            String part;
            if (end < 0) {
                part = text.substring(position);
                position = text.length() + 1;
            } else {
                part = text.substring(position, end);
                position = end + separator.length();
            }
            return part;
        }

        public boolean isExhausted() {
            return position > text.length();
        }
    }

    public static class HexCodec {
        public static String toHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
                sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        }
    }

    public static String trimText(String s) {
        return s == null ? "" : s.trim();
    }

    public static int parseIntOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static byte[] toUtf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String orDefault(String s, String def) {
        return s == null ? def : s;
    }

    /** Like orDefault; both names are in use. */
    public static String valueOrDefault(String s, String def) {
        return orDefault(s, def);
    }

    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // ---- community and home page ----

    /** A form value as it is sent: null as "", line ends as CRLF. */
    public static String prepareValue(String value) {
        if (value == null)
            return "";
        return value.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n");
    }

    public static String getText(android.content.Context context, int resId) {
        return context == null ? "" : context.getText(resId).toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
