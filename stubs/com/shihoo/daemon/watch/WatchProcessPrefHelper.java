// Stand-in for the keep-alive library's watch-process settings: the work service class.
package com.shihoo.daemon.watch;

import android.app.Service;

public class WatchProcessPrefHelper {
    public static Class<? extends Service> mWorkServiceClass;
}
