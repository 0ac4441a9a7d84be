// Stand-in for the JVerification SDK (one-click login): no operator network; the device's own
// line number (TelephonyManager) is what the auth page offers and what the token carries.
package cn.jiguang.verifysdk.api;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class JVerificationInterface {
    private static boolean debug;
    private static JVerifyUIConfig uiConfig = new JVerifyUIConfig();

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    /** Nothing to reach: reports 8000 (ready) on the main looper. */
    public static void init(Context context, int timeout, RequestCallback<String> callback) {
        if (debug) Log.d("JVerification", "init (local stand-in, no operator network)");
        // Timeout and context are ignored and init always answers 8000 in this stub, whereas the
        // SDK can report failure or time out.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(8000, "init success"));
    }

    /** True only when the device reports its own phone number. */
    public static boolean checkVerifyEnable(Context context) {
        return !TextUtils.isEmpty(number(context));
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        uiConfig = config;
    }

    private static String number(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    private static int drawable(Context c, Object name) {
        return name == null ? 0 : c.getResources().getIdentifier((String) name, "drawable", c.getPackageName());
    }

    private static RelativeLayout.LayoutParams at(int w, int h, int top) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.setMargins(0, top, 0, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        return lp;
    }

    /**
     * Shows the auth page (logo, the number, "一键登录", the custom views). Login answers 6000 with the
     * token "verify-" + number; back or the return icon answers 6002; a custom view runs its callback
     * and closes the page without an answer. Without a number it answers 6001 at once.
     */
    public static void loginAuth(Context context, VerifyListener listener) {
        String number = number(context);
        if (TextUtils.isEmpty(number)) {
            listener.onResult(6001, "no phone number on this device", "");
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperatorName();
        JVerifyUIConfig c = uiConfig;
        float dp = context.getResources().getDisplayMetrics().density;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        RelativeLayout page = new RelativeLayout(context);
        page.setMinimumHeight((int) (420 * dp));
        AlertDialog dialog = new AlertDialog.Builder(context).setView(page)
                .setOnCancelListener(d -> listener.onResult(6002, "auth page closed", operator)).create();

        ImageView nav = new ImageView(context);
        nav.setImageResource(drawable(context, c.get("navReturnImgPath", null)));
        nav.setScaleType(ImageView.ScaleType.FIT_START);
        nav.setBackgroundColor((Integer) c.get("navColor", 0));
        nav.setOnClickListener(v -> dialog.cancel());
        page.addView(nav, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * dp)));

        int logo = drawable(context, c.get("logoImgPath", null));
        if (logo != 0) {
            ImageView iv = new ImageView(context);
            iv.setImageResource(logo);
            page.addView(iv, at((int) ((Integer) c.get("logoWidth", 72) * dp), (int) ((Integer) c.get("logoHeight", 72) * dp), (int) (64 * dp)));
        }
        TextView num = new TextView(context);
        num.setText(number);
        num.setTextSize(22);
        num.setTextColor((Integer) c.get("numberColor", 0xff000000));
        page.addView(num, at(wrap, wrap, (int) (160 * dp)));

        Button login = new Button(context);
        login.setText("一键登录");
        login.setTextColor((Integer) c.get("logBtnTextColor", 0xffffffff));
        if ((Boolean) c.get("logBtnTextBold", false)) login.setTypeface(Typeface.DEFAULT_BOLD);
        int bg = drawable(context, c.get("logBtnImgPath", null));
        if (bg != 0) login.setBackgroundResource(bg);
        login.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onResult(6000, "verify-" + number, operator);
        });
        page.addView(login, at((int) (260 * dp), wrap, (int) (220 * dp)));

        for (Object[] custom : c.customViews) {
            View view = (View) custom[0];
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            // Every custom view closes the page when clicked; the finishFlag stored with it is
            // never read here, whereas the SDK closes the page only when that flag is true.
            view.setOnClickListener(v -> {
                dialog.dismiss();
                ((JVerifyUIConfig.CustomViewClickListener) custom[2]).onClicked(context, v);
            });
            page.addView(view);
        }
        dialog.show();
    }
}
