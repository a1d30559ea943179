package app.animation;

import android.content.Context;

/** The startup work after accounts and config: the display is logged, silent mode computed. */
public class AppStartup {
    public static void start(Context context) {
        Logger.info("STARTUP", DisplayUtils.describeDisplaySize() + ", " + DisplayUtils.describeScreenLayout());
        SilentModeScheduler.reschedule("app_start");
    }
}
