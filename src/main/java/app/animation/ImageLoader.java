package app.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.app_288000025840.ApplicationCustom;

/**
 * Images by URL: a loaded image is kept in memory; one not loaded yet is fetched in the
 * background and is there for the next call.
 */
public class ImageLoader {
    private static final ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
    private static final HashSet<String> loading = new HashSet<String>();

    /** The image at url as a drawable, or null while it is not loaded. */
    public static Drawable loadDrawable(String url) {
        Bitmap bitmap = cached(url);
        return bitmap == null ? null : new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap);
    }

    private static Bitmap cached(final String url) {
        if (url == null || url.length() == 0)
            return null;
        Bitmap bitmap = cache.get(url);
        if (bitmap != null)
            return bitmap;
        synchronized (loading) {
            if (!loading.add(url))
                return null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    Bitmap loaded = BitmapFactory.decodeStream(in);
                    in.close();
                    if (loaded != null)
                        cache.put(url, loaded);
                } catch (Exception e) {
                    Logger.warn("IMG", "not loaded " + url + ": " + e);
                } finally {
                    Logger.disconnect(connection);
                    synchronized (loading) {
                        loading.remove(url);
                    }
                }
            }
        }, "image-loader").start();
        return null;
    }
}
