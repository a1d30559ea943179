package app.animation;

import android.os.Handler;
import android.os.Looper;

/** Hands a message to one receiver on the main thread. */
public class MessageSender {
    public static void send(Handler.Callback receiver, int what) {
        if (receiver != null)
            new Handler(Looper.getMainLooper(), receiver).sendEmptyMessage(what);
    }
}
