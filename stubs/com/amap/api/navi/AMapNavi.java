// Stand-in for the navigation SDK's AMapNavi (no engine): one instance that keeps the listeners it is given.
package com.amap.api.navi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapNavi {
    private static AMapNavi instance;
    /** Listeners given to this instance; whatever plays the engine calls them. */
    public final List<AMapNaviListener> naviListeners = new CopyOnWriteArrayList<>();
    public final List<AimlessModeListener> aimlessModeListeners = new CopyOnWriteArrayList<>();

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        naviListeners.add(listener);
    }

    public void addAimlessModeListener(AimlessModeListener listener) {
        aimlessModeListeners.add(listener);
    }
}
