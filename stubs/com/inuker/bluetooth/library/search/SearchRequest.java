// Stand-in for the BLE library's search request: an LE scan of duration ms, times rounds.
package com.inuker.bluetooth.library.search;

public class SearchRequest {
    private long duration;

    public static class Builder {
        private final SearchRequest r = new SearchRequest();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            r.duration = (long) duration * Math.max(times, 1);
            return this;
        }

        public SearchRequest build() {
            return r;
        }
    }

    public long getTotalTime() {
        return duration;
    }
}
