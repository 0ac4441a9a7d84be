package com.ixberen.hud.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.ixberen.hud.deviceparse.Tool;
import com.orhanobut.logger.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listens to the phone's location (GPS and network) and sends every fix to the devices given to
 * create(sn), as type 8 commands through the pool.
 */
public class GPSUtilHideUtil {
    private static final Set<Integer> SNS = new CopyOnWriteArraySet<>();
    private static volatile Location last;
    private static LocationListener listener;

    public static synchronized void init() {
        if (listener != null) {
            return;
        }
        listener = location -> {
            last = location;
            for (int sn : SNS) {
                CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8, Tool.setGpsCommand(sn, location), sn));
            }
        };
        LocationManager lm = (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) {
                    last = l;
                }
                lm.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.e("定位不可用：" + provider + " " + e.getMessage());
            }
        }
    }

    /** From now on the phone's fixes also go to this device, starting with the last one. */
    public static void create(int sn) {
        SNS.add(sn);
        Location l = last;
        if (l != null) {
            CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8, Tool.setGpsCommand(sn, l), sn));
        }
    }
}
