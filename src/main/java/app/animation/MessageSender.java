package app.animation;

import android.os.Handler;
import android.os.Looper;

/** Hands a message to one receiver on the main thread. */
public class MessageSender {
    public static void send(Handler.Callback receiver, int what) {
        if (receiver != null)
            new Handler(Looper.getMainLooper(), receiver).sendEmptyMessage(what);
    }

    private static final Handler TIMER = new Handler(Looper.getMainLooper());

    /** Runs r on the main thread at endTime (epoch seconds), startTime being now. */
    public static void schedule(Runnable r, int endTime, int startTime) {
        if (r != null)
            TIMER.postDelayed(r, Math.max(0, endTime - startTime) * 1000L);
    }

    public static void cancel(Runnable r) {
        if (r != null)
            TIMER.removeCallbacks(r);
    }
}
