package app.animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** Clickable links in text views. */
public class LinkMovement {
    public static MovementMethod createMovementMethod(Context context) {
        return LinkMovementMethod.getInstance();
    }
}
