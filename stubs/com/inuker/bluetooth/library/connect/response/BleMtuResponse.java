// Stand-in for the BLE library's MTU response: code 0 with the agreed MTU, -1 with null.
package com.inuker.bluetooth.library.connect.response;

public interface BleMtuResponse {
    void onResponse(int code, Integer mtu);
}
