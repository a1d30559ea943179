package app.animation;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** The movement method that opens the links of a text when tapped. */
public class LinkMovement {
    public static MovementMethod getInstance(Activity activity) {
        return LinkMovementMethod.getInstance();
    }
}
