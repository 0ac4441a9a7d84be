// Stand-in for the BLE library's scan hit: the advertised (or cached) name and the address.
package com.inuker.bluetooth.library.search;

import android.bluetooth.le.ScanResult;

public class SearchResult {
    private final String name, address;

    public SearchResult(ScanResult r) {
        String n = r.getScanRecord() == null ? null : r.getScanRecord().getDeviceName();
        name = n != null ? n : r.getDevice().getName();
        address = r.getDevice().getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
