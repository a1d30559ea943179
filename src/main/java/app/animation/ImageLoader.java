package app.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import core.AppLog;

/**
 * Images by address (a path is taken from the server's base address): one loaded is kept in
 * memory; one not loaded yet is fetched in the background, and message 86 (obj: the address)
 * tells when it is there.
 */
public class ImageLoader {
    public static final int MSG_IMAGE_LOADED = 86;
    private static final ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
    private static final HashSet<String> loading = new HashSet<String>();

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
