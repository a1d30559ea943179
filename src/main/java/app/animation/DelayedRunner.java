package app.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's message bus on the main thread: a message sent here reaches every registered
 * callback (the activities, which hand it on to their fragments); runnables are posted under an
 * id so that they can be cancelled.
 */
public class DelayedRunner {
    private static final CopyOnWriteArrayList<Handler.Callback> callbacks =
            new CopyOnWriteArrayList<Handler.Callback>();
    private static Handler handler;
    private static final HashMap<Integer, Object> tokens = new HashMap<Integer, Object>();

    private static synchronized Object token(int id) {
        Object token = tokens.get(id);
        if (token == null) {
            token = Integer.valueOf(id);
            tokens.put(id, token);
        }
        return token;
    }

    private static synchronized Handler handler() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    for (Handler.Callback callback : callbacks) {
                        if (callback.handleMessage(msg))
                            return true;
                    }
                    return false;
                }
            });
        return handler;
    }

    public static void register(Handler.Callback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public static void unregister(Handler.Callback callback) {
        callbacks.remove(callback);
    }

    public static void sendMessage(int what, int arg1, int arg2, Object obj) {
        handler().sendMessage(handler().obtainMessage(what, arg1, arg2, obj));
    }

    /** Runs the runnable on the main thread, under id until it has run or is cancelled. */
    public static void schedule(int id, Runnable runnable) {
        if (runnable != null)
            handler().postAtTime(runnable, token(id), android.os.SystemClock.uptimeMillis());
    }

    public static void cancel(int id, Runnable runnable) {
        if (runnable != null)
            handler().removeCallbacks(runnable, token(id));
    }

    /** The screen registered last (the resumed one), or null. */
    public static android.app.Activity getResumedActivity() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i) instanceof android.app.Activity)
                return (android.app.Activity) callbacks.get(i);
        }
        return null;
    }

    /** Like sendMessage. */
    public static void post(int what, int arg1, int arg2, Object obj) {
        sendMessage(what, arg1, arg2, obj);
    }

    /** Fills msg as the app's message what (arg1, arg2, obj). */
    public static void fill(android.os.Message msg, int what, int arg1, int arg2, Object obj) {
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** Tells the screens that what has come (e.g. 189: the version info). */
    public static void record(int what) {
        sendMessage(what, 0, 0, null);
    }
}
