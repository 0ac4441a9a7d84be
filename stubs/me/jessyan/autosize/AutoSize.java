// Stand-in for AndroidAutoSize: on each activity's creation sets the activity's and the
// application's density so that the screen width equals AutoSizeConfig's design width in dp.
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class AutoSize {
    /** The application whose activities are adapted (one per process; a test run makes several). */
    private static Application registered;

    /** Every process runs Application.onCreate, so each one sets itself up here. */
    public static void initCompatMultiProcess(Context context) {
        checkAndInit((Application) context.getApplicationContext());
    }

    public static synchronized void checkAndInit(Application app) {
        if (registered == app) return;
        registered = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { adapt(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    private static void adapt(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        if (config.listener != null) config.listener.onAdaptBefore(activity, activity);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float density = (float) dm.widthPixels / AutoSizeConfig.DESIGN_WIDTH_DP;
        float fontScale = config.excludeFontScale ? 1f : activity.getResources().getConfiguration().fontScale;
        set(dm, density, fontScale);
        set(activity.getApplication().getResources().getDisplayMetrics(), density, fontScale);
        if (config.listener != null) config.listener.onAdaptAfter(activity, activity);
    }

    private static void set(DisplayMetrics dm, float density, float fontScale) {
        dm.density = density;
        dm.densityDpi = Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
        dm.scaledDensity = density * fontScale;
    }
}
