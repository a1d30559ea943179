package app.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Keyed view animations: key 444 spins a preloader, the others blink. A view animates while it is
 * registered under its key.
 */
public class BadgeAnimator {
    private static final HashMap<Integer, HashSet<View>> targets = new HashMap<Integer, HashSet<View>>();

    /**
     * Starts (active) or stops the animation of view under key. Returns how many views the key
     * still animates.
     */
    public static int updateTarget(int key, View view, boolean active, String tag, Object owner) {
        synchronized (targets) {
            HashSet<View> views = targets.get(key);
            if (views == null) {
                views = new HashSet<View>();
                targets.put(key, views);
            }
            if (view != null) {
                if (active) {
                    if (views.add(view))
                        view.startAnimation(animationFor(key));
                } else if (views.remove(view)) {
                    view.clearAnimation();
                }
            }
            Logger.debug("BADGE", String.format("%s key=%d active=%s count=%d", tag, key, active, views.size()));
            return views.size();
        }
    }

    private static Animation animationFor(int key) {
        Animation animation;
        if (key == 444) {
            animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            animation.setInterpolator(new LinearInterpolator());
        } else {
            animation = new AlphaAnimation(1f, 0.2f);
            animation.setDuration(500);
            animation.setRepeatMode(Animation.REVERSE);
        }
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /** A tab's count badge: its layout blinks (active) or stops, and shows while active. */
    public static int updateTarget(int key, app.adapter.TabBadge badge, boolean active, String tag, Object owner) {
        View layout = badge == null ? null : badge.layout;
        if (layout != null && active)
            layout.setVisibility(View.VISIBLE);
        return updateTarget(key, layout, active, tag, owner);
    }
}
