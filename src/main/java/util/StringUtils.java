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

        /** Where c is from index from on (-1 if not there); the remainder then starts after it. */
        public int indexOf(char c, int from) {
            int index = text.indexOf(c, from);
            if (index >= 0)
                position = index + 1;
            return index;
        }

        /** The text not yet walked. */
        public String remainder() {
            return position >= text.length() ? "" : text.substring(position);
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

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The text trimmed; "" for null. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /** A URL trimmed, with https:// added when it names no scheme. */
    public static String normalizeUrl(String url) {
        String s = normalize(url);
        if (s.length() > 0 && !s.contains("://"))
            s = "https://" + s;
        return s;
    }

    /** The URL with name=value (encoded) added to its query. */
    public static String appendParam(String url, String name, String value) {
        String s = orDefault(url, "");
        String encoded;
        try {
            encoded = java.net.URLEncoder.encode(orDefault(value, ""), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            encoded = orDefault(value, "");
        }
        int hash = s.indexOf('#');
        String fragment = hash < 0 ? "" : s.substring(hash);
        if (hash >= 0)
            s = s.substring(0, hash);
        String sep = s.contains("?") ? (s.endsWith("?") || s.endsWith("&") ? "" : "&") : "?";
        return s + sep + name + "=" + encoded + fragment;
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    public static String getString(android.content.Context context, int id) {
        return context.getString(id);
    }

    public static String getResourceString(android.content.Context context, int id) {
        return getString(context, id);
    }

    public static String getResString(android.content.Context context, int id) {
        return getString(context, id);
    }

    public static float parseFloat(String s, float def) {
        if (s == null)
            return def;
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** s trimmed, null stays null. */
    public static String safeTrim(String s) {
        return s == null ? null : s.trim();
    }
}
