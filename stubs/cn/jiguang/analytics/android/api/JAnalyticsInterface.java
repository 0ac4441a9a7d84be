// Stand-in for the JAnalytics SDK: no upload; crashes are only logged before the previous handler runs.
package cn.jiguang.analytics.android.api;

import android.content.Context;
import android.util.Log;

public class JAnalyticsInterface {
    private static final String TAG = "JAnalytics";
    private static boolean debug, crashHandler;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        if (debug) Log.d(TAG, "init in " + context.getPackageName() + " (local stand-in)");
    }

    /** Logs an uncaught crash, then hands it to the handler that was there before (once per process). */
    public static synchronized void initCrashHandler(Context context) {
        if (crashHandler) return;
        crashHandler = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e(TAG, "crash in " + t.getName(), e);
            if (previous != null) previous.uncaughtException(t, e);
        });
    }
}
