// Stand-in for the JShare SDK (WeChat authorisation): no network; supported only when WeChat
// (com.tencent.mm) is installed, and the account is derived from the device's ANDROID_ID.
package cn.jiguang.share.android.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.wechat.Wechat;

import java.util.UUID;

public class JShareInterface {
    private static boolean debug;
    private static Context context;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context c) {
        context = c.getApplicationContext();
        if (debug) Log.d("JShare", "init (local stand-in)");
    }

    public static boolean isSupportAuthorize(String platformName) {
        if (context == null || !Wechat.Name.equals(platformName)) return false;
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Answers on the main looper: action 1 with openid = ANDROID_ID, a fresh token valid 7200 s. */
    public static void authorize(String platformName, AuthListener listener) {
        Platform platform = new Platform(platformName);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isSupportAuthorize(platformName)) {
                listener.onError(platform, 1, -1, new IllegalStateException(platformName + " is not installed"));
                return;
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            listener.onComplete(platform, 1, new AccessTokenInfo(UUID.randomUUID().toString(), 7200,
                    UUID.randomUUID().toString(), androidId));
        });
    }
}
