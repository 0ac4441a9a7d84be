// Stand-in for the BLE library's BluetoothUtils: link state as BluetoothClient keeps it.
package com.inuker.bluetooth.library.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothUtils {
    /** Macs with a GATT link whose services are discovered; kept by BluetoothClient. */
    public static final Set<String> CONNECTED = ConcurrentHashMap.newKeySet();

    public static boolean isDeviceConnected(String mac) {
        return mac != null && CONNECTED.contains(mac);
    }
}
