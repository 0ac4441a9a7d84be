// Stand-in for the BLE library's BleUnnotifyResponse (code 0 ok, -1 failed).
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
