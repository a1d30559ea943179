/*
 * Sends the form fields and then the files as one multipart/form-data POST over HttpURLConnection,
 * and returns the body text of a 200 answer. Fields go first in the map's iteration order, then
 * the files in the LinkedHashMap's insertion order, with each file's bytes read through the
 * ContentResolver. MultipartWriter frames every part with one shared boundary between begin and
 * finish. Any other status is logged and thrown as an IOException, and the connection is released
 * in every case.
 */
package app.element;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.Logger;
import app.animation.MultipartWriter;
import app.animation.UserAgentHelper;
import ru.talvovan.app_288000025840.utils.CameraUtils;
import util.StringUtils;

/** A multipart POST of form fields and files (read through the resolver) for the controllers. */
class MultipartPost {
    /** The answer's text on HTTP 200; an IOException otherwise. */
    static String post(String url, Map<String, String> fields, LinkedHashMap<String, Uri> files, ContentResolver resolver) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            UserAgentHelper.applyUserAgent(c);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setUseCaches(false);
            // The millisecond clock makes a boundary string for this request; the header below and
            // every MultipartWriter call must use this same value.
            String boundary = "----talvovan" + System.currentTimeMillis();
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            MultipartWriter.begin(out, boundary);
            // Tells each write call whether a part was already written. It turns true after the
            // first field or file, so with no fields the first file gets false.
            boolean written = false;
            for (Map.Entry<String, String> e : fields.entrySet()) {
                MultipartWriter.writeField(out, boundary, e.getKey(), StringUtils.prepareValue(e.getValue()), written);
                written = true;
            }
            // A null file map posts the fields alone.
            if (files != null) {
                for (Map.Entry<String, Uri> e : files.entrySet()) {
                    InputStream in = resolver.openInputStream(e.getValue());
                    // A Uri the resolver cannot open is skipped without failing the post, and
                    // later files are still sent.
                    if (in == null)
                        continue;
                    String name = e.getValue().getLastPathSegment();
                    // The Uri's last path segment serves both as the part's filename and as input
                    // to the MIME lookup; with no type found, application/octet-stream is sent.
                    String type = CameraUtils.getMimeType(e.getValue(), resolver, name);
                    MultipartWriter.writeFile(out, boundary, String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", e.getKey(), name),
                            type == null ? "application/octet-stream" : type, in, written);
                    written = true;
                }
            }
            MultipartWriter.finish(out, boundary);
            // Reading the status completes the request. Only 200 counts, so even 201 or 204 ends
            // in the IOException below.
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.warn("POST", "code " + code + " url=" + url);
                throw new IOException("HTTP " + code);
            }
            return StringUtils.readStream(c.getInputStream());
        } finally {
            // Runs after the body is read and also when any earlier step throws.
            c.disconnect();
        }
    }
}
