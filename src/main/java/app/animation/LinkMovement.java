package app.animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.app.Activity;

/** Clickable links in text views. */
public class LinkMovement {
    public static MovementMethod createMovementMethod(Context context) {
        return LinkMovementMethod.getInstance();
    }

    public static MovementMethod getInstance(Activity activity) {
        return LinkMovementMethod.getInstance();
    }

    public static MovementMethod getInstance(Context context) {
        return LinkMovementMethod.getInstance();
    }
}
