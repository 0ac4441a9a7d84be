// Stand-in for the BLE library's BleWriteResponse (code 0 ok, -1 failed).
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
