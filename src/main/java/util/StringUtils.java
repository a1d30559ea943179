package util;

import android.content.Context;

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

        /** What is left after the parts taken so far; "" when nothing is. */
        public String remaining() {
            return position >= text.length() ? "" : text.substring(position);
        }

        /** Moves past prefix when the rest starts with it. */
        public void skip(String prefix) {
            if (!isExhausted() && text.startsWith(prefix, position))
                position += prefix.length();
        }

        /** All that is left, as a number; def when it is not one. */
        public int restInt(int def) {
            if (isExhausted())
                return def;
            String rest = text.substring(position);
            position = text.length() + 1;
            return parseIntOr(rest, def);
        }

        /** The next line (up to a line break). */
        public String next() {
            String line = nextPart("\n");
            return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        }

        /** The next part as a number; def when it is missing or not a number. */
        public int nextInt(String separator, int def) {
            if (isExhausted())
                return def;
            return parseIntOr(nextPart(separator), def);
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
        try {
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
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

    /** The app's string resource. */
    public static String getString(int resId) {
        return ru.talvovan.app_288000025840.ApplicationCustom.getAppContext().getString(resId);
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

    /** Text that can be kept in a ';'-separated value: '\\', ';' and new lines escaped. */
    public static String escape(String s) {
        if (s == null)
            return "";
        return s.replace("\\", "\\\\").replace(";", "\\s").replace("\n", "\\n");
    }

    /** The text escape() made, as it was. */
    public static String unescape(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 's' ? ';' : n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /** def when s is null or empty. */
    public static String defaultIfEmpty(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    public static String getResString(int resId) {
        return ru.talvovan.app_288000025840.ApplicationCustom.getAppContext().getString(resId);
    }

    /** The string through the fragment's context when attached, else the app's. */
    public static String getFragmentString(androidx.fragment.app.Fragment fragment, int resId) {
        if (fragment != null && fragment.getContext() != null)
            return fragment.getContext().getString(resId);
        return getResString(resId);
    }

    /** A time in seconds as "dd.MM.yyyy" (withTime: "dd.MM.yyyy HH:mm"), in the device's zone. */
    public static String formatTime(long seconds, boolean withTime) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy",
                java.util.Locale.getDefault());
        return format.format(new java.util.Date(seconds * 1000));
    }

    /** The link in a message that asks to send the app's logs. */
    public static String sendLogUrl() {
        return "talvovan://send_log";
    }

    /** Puts text on the clipboard under label; 0 when done, -1 when not. */
    public static int copyToClipboard(android.content.Context context, String text, String label) {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, text));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** "#type-id": an element by its server key. */
    public static boolean isMinitelId(String s) {
        return s != null && s.matches("#\\d+-\\d+");
    }

    /** "@name": a user by the unique name chosen in the profile. */
    public static boolean isUniqNameId(String s) {
        return s != null && s.matches("@[A-Za-z0-9_.]+");
    }

    /** A path of the app's server made absolute (with the account's token where asked for). */
    public static String prepareUrl(String url) {
        if (url == null || url.contains("://") || url.startsWith("mailto:") || url.startsWith("tel:"))
            return url;
        return core.AppLog.resolveUrl(url.startsWith("/") ? url.substring(1) : url);
    }

    public static String addQueryParam(String url, String name, String value) {
        if (url == null)
            return null;
        try {
            return url + (url.contains("?") ? "&" : "?") + java.net.URLEncoder.encode(name, "UTF-8") + "="
                    + java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------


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

    // ---- notes ----

    /** Percent-encodes (UTF-8) the characters a URL may not hold as they are (spaces, non-ASCII, quotes). */
    public static String encode(String url) {
        if (url == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : toUtf8Bytes(url)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>{}|\\^`".indexOf(c) >= 0)
                sb.append('%').append(String.format("%02X", c));
            else
                sb.append((char) c);
        }
        return sb.toString();
    }

    /** The view's tag read as a number; def when there is none or it is not one. */
    public static int getIntTag(android.view.View view, int def) {
        Object tag = view == null ? null : view.getTag();
        return tag == null ? def : parseIntOr(tag.toString(), def);
    }

    /** A note's text to show: its web links made tappable. */
    public static CharSequence toDisplayText(String content, float textSize, java.util.HashSet<String> tags) {
        android.text.SpannableString text = new android.text.SpannableString(content == null ? "" : content);
        android.text.util.Linkify.addLinks(text, android.text.util.Linkify.WEB_URLS);
        return text;
    }

    /** The text as stored: "html" formatting keeps it entity-encoded, any other keeps it as typed. */
    public static String toStoredText(String text, String formatting) {
        if (!"html".equals(formatting))
            return text;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String toPlainText(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    /** The text cut to max characters, marked with more when cut. */
    public static String wrap(String text, String more, int max) {
        if (text == null)
            return "";
        return text.length() <= max ? text : text.substring(0, max) + more;
    }
    /** "1,0,3" -> a stack with 3 on top; null for null or empty text; bad parts are skipped. */
    public static java.util.Stack<Integer> parseIntStack(String text) {
        if (text == null || text.trim().length() == 0)
            return null;
        java.util.Stack<Integer> stack = new java.util.Stack<Integer>();
        for (String part : text.split(",")) {
            try {
                stack.push(Integer.valueOf(part.trim()));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return stack;
    }

    /** A stack as parseIntStack reads it, bottom first; "" for null or empty. */
    public static String formatIntStack(java.util.Stack<Integer> stack) {
        StringBuilder sb = new StringBuilder();
        if (stack != null)
            for (Integer i : stack)
                sb.append(sb.length() > 0 ? "," : "").append(i);
        return sb.toString();
    }

    /** A count as a badge shows it: "" for none, "99+" above 99. */
    public static String formatCount(int count) {
        if (count <= 0)
            return "";
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /** A stack of texts (e.g. visited addresses) as one line, bottom first, "\n"-separated; "" for null. */
    public static String stackToString(java.util.Stack<String> stack) {
        if (stack == null)
            return "";
        return android.text.TextUtils.join("\n", stack);
    }

    /** The stack stackToString wrote; empty for null or "". */
    public static java.util.Stack<String> stackFromString(String text) {
        java.util.Stack<String> stack = new java.util.Stack<String>();
        if (text != null && text.length() > 0)
            stack.addAll(java.util.Arrays.asList(text.split("\n")));
        return stack;
    }

    // ---- the contacts tab ----

    /** The number a list row's view is tagged with ("userId;groupId" -> userId); def for none. */
    public static int getViewPosition(android.view.View view, int def) {
        Object tag = view == null ? null : view.getTag();
        if (tag == null)
            return def;
        return new SplitIterator(tag.toString()).nextInt(";", def);
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    // ---- chat messages (MessageListAdapter) ----

    /** A quote header's parameters as the server encodes them (URL-encoded "key=value;..."). */
    public static String decodeParams(String encoded) {
        if (encoded == null)
            return "";
        try {
            return java.net.URLDecoder.decode(encoded.trim(), "UTF-8");
        } catch (Exception e) {
            return encoded.trim();
        }
    }

    /** "512 Б", "1.5 КБ", "2.0 МБ". */
    public static String formatSize(long bytes) {
        if (bytes < 1024)
            return bytes + " Б";
        if (bytes < 1024 * 1024)
            return String.format(java.util.Locale.US, "%.1f КБ", bytes / 1024.0);
        return String.format(java.util.Locale.US, "%.1f МБ", bytes / (1024.0 * 1024.0));
    }

    /** A quoted message's time: "HH:mm" on the day of the quoting message, else "dd.MM.yyyy HH:mm". */
    public static String formatQuoteDate(long messageSeconds, long quoteSeconds) {
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());
        boolean sameDay = day.format(new java.util.Date(messageSeconds * 1000)).equals(day.format(new java.util.Date(quoteSeconds * 1000)));
        return sameDay ? new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(quoteSeconds * 1000))
                : formatTime(quoteSeconds, true);
    }

    private static final java.util.regex.Pattern MARKUP_TAG = java.util.regex.Pattern.compile(
            "\\[(/?)(b|i|u|s|size|color|url|img)(?:=([^\\]]*))?\\]", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern WEB_LINK = java.util.regex.Pattern.compile("(https?|webdavs?)://[^\\s\\[\\]<>\"]+");

    /**
     * The message markup as styled text: [b] [i] [u] [s], [size=70%], [color=#rrggbb],
     * [url=address]text[/url] or [url]address[/url] and bare web addresses as links,
     * [img]address[/img] as a link "Изображение" whose address (with params appended) is added to
     * images. Unknown or unclosed tags stay as text. Emoticons are not used (emo stays as given).
     */
    public static CharSequence parseMarkup(String text, float textSize, java.util.HashSet<String> emo, int maxWidth,
                                           int maxFilesWidth, java.util.ArrayList<String> images, String params,
                                           int maxLines, android.text.TextPaint paint, boolean links) {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        if (text == null)
            return sb;
        java.util.ArrayDeque<Object[]> open = new java.util.ArrayDeque<Object[]>();
        java.util.regex.Matcher m = MARKUP_TAG.matcher(text);
        int pos = 0;
        while (m.find()) {
            String tag = m.group(2).toLowerCase(java.util.Locale.US);
            boolean closing = m.group(1).length() > 0;
            if (!closing && (tag.equals("img") || (tag.equals("url") && m.group(3) == null))) {
                int end = text.toLowerCase(java.util.Locale.US).indexOf("[/" + tag + "]", m.end());
                if (end < 0)
                    continue;
                appendText(sb, text.substring(pos, m.start()), links);
                String address = text.substring(m.end(), end).trim();
                int start = sb.length();
                if (tag.equals("img")) {
                    String withParams = params == null || params.length() == 0 ? address
                            : address + (address.contains("?") ? "&" : "?") + params;
                    if (images != null)
                        images.add(withParams);
                    sb.append("Изображение");
                    address = withParams;
                } else {
                    sb.append(address);
                }
                if (links)
                    sb.setSpan(new android.text.style.URLSpan(address), start, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                pos = end + tag.length() + 3;
                m.region(pos, text.length());
                continue;
            }
            appendText(sb, text.substring(pos, m.start()), links);
            pos = m.end();
            if (!closing) {
                open.push(new Object[]{tag, sb.length(), m.group(3), m.group()});
                continue;
            }
            Object[] top = null;
            for (Object[] o : open)
                if (o[0].equals(tag)) {
                    top = o;
                    break;
                }
            if (top == null) {
                sb.append(m.group());
                continue;
            }
            open.remove(top);
            int start = (Integer) top[1];
            Object span = markupSpan(tag, (String) top[2], textSize, links);
            if (span != null && sb.length() > start)
                sb.setSpan(span, start, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (Object[] o : open)
            sb.insert((Integer) o[1], (String) o[3]);
        appendText(sb, text.substring(pos), links);
        return sb;
    }

    private static Object markupSpan(String tag, String value, float textSize, boolean links) {
        switch (tag) {
            case "b": return new android.text.style.StyleSpan(android.graphics.Typeface.BOLD);
            case "i": return new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC);
            case "u": return new android.text.style.UnderlineSpan();
            case "s": return new android.text.style.StrikethroughSpan();
            case "url": return links && value != null ? new android.text.style.URLSpan(value.trim()) : null;
            case "color":
                try {
                    return new android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor(value.trim()));
                } catch (Exception e) {
                    return null;
                }
            case "size":
                if (value == null)
                    return null;
                String v = value.trim();
                try {
                    if (v.endsWith("%"))
                        return new android.text.style.RelativeSizeSpan(Float.parseFloat(v.substring(0, v.length() - 1)) / 100f);
                    return new android.text.style.AbsoluteSizeSpan(Integer.parseInt(v), true);
                } catch (NumberFormatException e) {
                    return null;
                }
            default: return null;
        }
    }

    /** Plain text, its web addresses (and webdav:// file links) made links. */
    private static void appendText(android.text.SpannableStringBuilder sb, String part, boolean links) {
        int start = sb.length();
        sb.append(part);
        if (!links)
            return;
        java.util.regex.Matcher w = WEB_LINK.matcher(part);
        while (w.find())
            sb.setSpan(new android.text.style.URLSpan(w.group()), start + w.start(), start + w.end(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** A time in milliseconds as "dd.MM.yyyy HH:mm", in the device's zone. */
    public static String formatDate(long millis) {
        return formatTime(millis / 1000, true);
    }
}
