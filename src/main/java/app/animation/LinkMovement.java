package app.animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** The movement of texts with links: a tap on a link opens it. */
public class LinkMovement {
    public static MovementMethod getInstance(Context context) {
        return LinkMovementMethod.getInstance();
    }
}
