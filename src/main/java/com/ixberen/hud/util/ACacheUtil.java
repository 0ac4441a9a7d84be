/*
 * Keeps app state as one JSON file per key, with Gson in both directions and the key as the file
 * name. Each setter writes through put and each getter reads through get. Both are synchronized on
 * the class, which orders access within one process only. A write goes to a side file that is then
 * renamed over the key's file. A failed read is logged and returned as null, so callers cannot
 * tell a corrupt file from a missing one.
 */
package com.ixberen.hud.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixberen.hud.bean.BLEDeviceInfo;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.bean.LoginUserInfo;
import com.ixberen.hud.bean.VersionInfo;
import com.ixberen.hud.deviceparse.ReceiveInfo;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * File-backed cache: one JSON file per key under filesDir/cache, read from disk on every get so
 * that all of the app's processes see the same values.
 */
public class ACacheUtil {
    private static final Gson GSON = new Gson();

    /**
     * Creates the folder on every access, so callers need no setup step. For example, key
     * "setting_7" maps to cache/setting_7.json.
     */
    private static File file(Context c, String key) {
        File dir = new File(c.getFilesDir(), "cache");
        dir.mkdirs();
        return new File(dir, key + ".json");
    }

    /** Stores v as JSON (written to a temp file, then renamed); null removes the key. */
    private static synchronized void put(Context c, String key, Object v) {
        File f = file(c, key);
        if (v == null) {
            f.delete();
            return;
        }
        // A failed write returns before the rename, so only the temp file was touched and the
        // previous value stays in place.
        File tmp = new File(f.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            GSON.toJson(v, w);
        } catch (Exception e) {
            Logger.e(e, "cache write " + key);
            return;
        }
        tmp.renameTo(f);
    }

    /** The value of key, or null when absent or unreadable. */
    private static synchronized <T> T get(Context c, String key, Type type) {
        File f = file(c, key);
        // A missing file is the normal unset case and is not logged.
        if (!f.exists()) return null;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, so a zero-length file also reads as absent.
            return GSON.fromJson(r, type);
        } catch (Exception e) {
            Logger.e(e, "cache read " + key);
            return null;
        }
    }

    /** Non-empty once the privacy statement was accepted. */
    public static String getPrivacyStatement(Context c) {
        return get(c, "privacy", String.class);
    }

    public static void setPrivacyStatement(Context c) {
        // Stores the string "1", which getPrivacyStatement then returns.
        put(c, "privacy", "1");
    }

    public static String getToken(Context c) {
        return get(c, "token", String.class);
    }

    public static void setToken(String token, Context c) {
        // A null token deletes the file, and the interceptor then sends requests without the
        // header.
        put(c, "token", token);
    }

    public static LoginUserInfo getLoginUserInfo(Context c) {
        return get(c, "user", LoginUserInfo.class);
    }

    public static void setLoginUserInfo(Context c, LoginUserInfo info) {
        put(c, "user", info);
    }

    public static void removeLoginUserInfo(Context c) {
        // Passing null makes put delete the file rather than write "null".
        put(c, "user", null);
    }

    public static VersionInfo getVersion(Context c) {
        return get(c, "version", VersionInfo.class);
    }

    public static void setVersion(Context c, VersionInfo v) {
        put(c, "version", v);
    }

    public static List<CarDeviceInfo> getCarDeviceInfoList(Context c) {
        // The TypeToken keeps the element type. A plain List.class would lose it, and Gson would
        // build maps instead of CarDeviceInfo objects.
        return get(c, "cars", new TypeToken<List<CarDeviceInfo>>() {}.getType());
    }

    public static void setCarDeviceInfoList(Context c, List<CarDeviceInfo> list) {
        put(c, "cars", list);
    }

    /** The settings a device last sent, null until it sent some. */
    public static ReceiveInfo.Status.Setting getSetting(int sn, Context c) {
        // Keyed by the numeric sn: sn 42 reads cache/setting_42.json.
        return get(c, "setting_" + sn, ReceiveInfo.Status.Setting.class);
    }

    public static void saveSetting(ReceiveInfo.Status.Setting setting, int sn, Context c) {
        put(c, "setting_" + sn, setting);
    }

    public static BLEDeviceInfo getBLEDeviceInfo(String sn, Context c) {
        // Takes sn as a String, so "42" lands in ble_42.json, separate from setting_42.json.
        return get(c, "ble_" + sn, BLEDeviceInfo.class);
    }

    public static void saveBLEDeviceInfo(BLEDeviceInfo info, String sn, Context c) {
        put(c, "ble_" + sn, info);
    }
}
