package app.animation;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a multipart/form-data body: begin, then fields and files (each after a separator when
 * a part was written before), then finish.
 */
public class MultipartWriter {
    private static final String CRLF = "\r\n";

    /** Opens the body: the first boundary line. */
    public static void begin(DataOutputStream out, String boundary) throws IOException {
        out.write(("--" + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
    }

    private static void separate(DataOutputStream out, String boundary, boolean afterPart) throws IOException {
        if (afterPart)
            out.write((CRLF + "--" + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
    }

    /** A text field; afterPart tells whether a part was written before this one. */
    public static void writeField(DataOutputStream out, String boundary, String name, String value, boolean afterPart) throws IOException {
        separate(out, boundary, afterPart);
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=utf-8" + CRLF + CRLF).getBytes(StandardCharsets.UTF_8));
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }

    /** A file part under its full Content-Disposition line, with its content type and bytes. */
    public static void writeFile(DataOutputStream out, String boundary, String contentDisposition, String contentType, InputStream data, boolean afterPart) throws IOException {
        separate(out, boundary, afterPart);
        out.write((contentDisposition + CRLF + "Content-Type: " + contentType + CRLF + CRLF).getBytes(StandardCharsets.UTF_8));
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = data.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            data.close();
        }
    }

    /** Closes the body with the last boundary and flushes it. */
    public static void finish(DataOutputStream out, String boundary) throws IOException {
        out.write((CRLF + "--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
        out.flush();
        out.close();
    }
}
