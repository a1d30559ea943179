/*
 * Tracks whether the app is in the foreground by counting started activities through lifecycle
 * callbacks it registers on itself, and runs startup work once when the process starts. onCreate
 * publishes the application context in a static field, installs the crash handler, logs status,
 * registers the callbacks, then runs account, config, startup and alarm setup in a fixed order.
 * The static helpers read this shared context and counter, so they return null or false until
 * onCreate and the first activity start have run.
 */
package ru.talvovan.app_288000025840;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import model.ChatFactory;

import account.AccountType;
import storage.LocalDatabase;

import core.AppLog;

import app.animation.AppConfig;
import app.animation.AppStartup;
import app.animation.CrashHandler;
import app.animation.Logger;
import app.animation.SilentModeScheduler;

import ru.talvovan.app_288000025840.utils.Alarmer;
import ru.talvovan.app_288000025840.utils.CameraUtils;

public class ApplicationCustom extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    // number of activities currently started
    private static int startedActivityCount;

    private boolean changingConfig = false;
    private boolean pendingResume = false;

    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources.Theme getAppTheme() {
        return appContext == null ? null : appContext.getTheme();
    }

    public static boolean hasStartedActivities() {
        return startedActivityCount > 0;
    }

    /**
     * Returns the given context or falls back to the application context, which is still null if
     * onCreate has not yet run.
     */
    public static Context contextOrDefault(Context context) {
        if (context != null) return context;
        return getAppContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install needs the base context that super.attachBaseContext has just attached,
        // so it must come after that call.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Foreground means going from zero to one started activity; after a rotation stops the
        // activity with changingConfig true, the restart is not counted as a return to the
        // foreground.
        if (startedActivityCount == 1 && !changingConfig) {
            Logger.debug("APPCUST", String.format("app -> to foreground isActive=%s", AppLog.isActive()));

            // pendingResume starts false and is set only on a real move to background, so the very
            // first start after launch skips onAppForeground; any exception from that call is
            // caught and dropped.
            if (pendingResume) {
                pendingResume = false;
                try {
                    AppLog.onAppForeground();

                }
                catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A null activity leaves the counter and flags unchanged.
        if (activity != null) {
            changingConfig = activity.isChangingConfigurations();

            startedActivityCount--;
            if (startedActivityCount == 0 && !changingConfig) {
                Logger.debug("APPCUST", String.format("app -> to background isActive=%s", AppLog.isActive()));
                pendingResume = true;
                SilentModeScheduler.reschedule("app->bg");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before every other step so code reached from the calls below can already use
        // getAppContext.
        appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        Logger.logEvent("app start");
        Logger.info("ACOnCr", "app started");
        Logger.info("ACOnCr", LocalDatabase.getSummary());
        Logger.info("ACOnCr", ChatFactory.getStatusLine());

        registerActivityLifecycleCallbacks(this);
        CameraUtils.init();

        AppLog.initialize();
        AccountType.setup(appContext);
        AccountType.load(appContext);
        AccountType.sync(appContext, "app_start");
        AppConfig.prepare();

        AppStartup.start(appContext);
        Alarmer.scheduleAll();

    }

}
