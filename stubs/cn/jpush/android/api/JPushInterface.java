// Stand-in for the JPush SDK entry point: no push service, no network; it only records the set-up.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        if (debug) Log.d("JPush", "init in " + context.getPackageName() + " (local stand-in, no push)");
    }
}
