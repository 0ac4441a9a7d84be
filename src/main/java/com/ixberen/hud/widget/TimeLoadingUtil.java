package com.ixberen.hud.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * One loading dialog at a time (main thread). If it is still open after the timeout it closes and
 * the timeout callback runs.
 */
public class TimeLoadingUtil {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;
    private static Runnable timeout;

    /** Replaces any open loading dialog. */
    public static void show(Activity activity, String text, long timeoutMs, Runnable onTimeout) {
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(text);
        dialog.setCancelable(false);
        dialog.show();
        timeout = () -> {
            dismiss();
            if (onTimeout != null) onTimeout.run();
        };
        HANDLER.postDelayed(timeout, timeoutMs);
    }

    /** Closes the dialog and cancels its timeout. */
    public static void dismiss() {
        if (timeout != null) HANDLER.removeCallbacks(timeout);
        timeout = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    /** For leaving the screen (onPause): closes silently, the timeout callback never runs. */
    public static void dismiss1() {
        dismiss();
    }

    public static boolean isShown() {
        return dialog != null && dialog.isShowing();
    }
}
