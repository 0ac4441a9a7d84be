package com.ixberen.hud.util;

import android.content.Context;

import com.blankj.utilcode.util.ProcessUtils;

/** Process helpers. */
public class ApkHelper {

    /** The name of the current process (e.g. "com.ixberen.hud" or "com.ixberen.hud:work"). */
    public static String getProcessName(Context context) {
        return ProcessUtils.getCurrentProcessName();
    }
}
