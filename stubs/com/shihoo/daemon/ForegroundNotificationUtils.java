// Stand-in for the keep-alive library's foreground notification settings (icon, title, text).
package com.shihoo.daemon;

public class ForegroundNotificationUtils {
    static int resId;
    static String notifyTitle, notifyContent;

    public static void setResId(int id) {
        resId = id;
    }

    public static void setNotifyTitle(String title) {
        notifyTitle = title;
    }

    public static void setNotifyContent(String content) {
        notifyContent = content;
    }
}
