package app.animation;

import ru.talvovan.app_288000025840.utils.UpdateChecker;

/** Whether a newer version of the app is known (UpdateChecker's version info). */
public class UpdateManager {
    /** How far the server's version is ahead of this one, -1 when no newer version is known. */
    public static int getUpdateIndex() {
        if (!UpdateChecker.infoReceived)
            return -1;
        int delta = UpdateChecker.getUpdateDelta();
        return delta > 0 ? delta : -1;
    }
}
