package app.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import core.AppLog;
import ru.talvovan.app_288000025840.ApplicationCustom;

/**
 * Images by URL (or by a path on the app's server): a loaded image is kept in memory; one not
 * loaded yet is fetched in the background, message 86 (obj the url) says when it is there.
 */
public class ImageLoader {
    public static final int MSG_IMAGE_LOADED = 86;
    private static final ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
    private static final HashSet<String> loading = new HashSet<String>();

    /** The image at url as a drawable, or null while it is not loaded. */
    public static Drawable loadDrawable(String url) {
        Bitmap bitmap = loadBitmap(ApplicationCustom.getAppContext(), url);
        return bitmap == null ? null : new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap);
    }

    /** The image at url, or null while it is being fetched. */
    public static Bitmap loadBitmap(Context context, final String url) {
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
                    String address = url.startsWith("http://") || url.startsWith("https://") ? url : AppLog.getBaseUrl() + url;
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    UserAgentHelper.applyUserAgent(connection);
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
                    DelayedRunner.sendMessage(MSG_IMAGE_LOADED, 0, 0, url);
                }
            }
        }, "image-loader").start();
        return null;
    }
}
