// Stand-in for the BLE library's connect status listener (status 16 connected, 32 disconnected).
package com.inuker.bluetooth.library.connect.listener;

public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
