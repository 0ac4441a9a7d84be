// Stand-in for the BLE library's connect options (timeouts in ms).
package com.inuker.bluetooth.library.connect.options;

/** connectRetry covers the whole link set-up (a failed or late service discovery reconnects too), so the
 * service discovery retry is not kept. */
public class BleConnectOptions {
    public int connectRetry, connectTimeout = 10000, serviceDiscoverTimeout = 15000;

    public static class Builder {
        private final BleConnectOptions o = new BleConnectOptions();

        public Builder setConnectRetry(int n) {
            o.connectRetry = n;
            return this;
        }

        public Builder setConnectTimeout(int ms) {
            o.connectTimeout = ms;
            return this;
        }

        public Builder setServiceDiscoverRetry(int n) {
            return this;
        }

        public Builder setServiceDiscoverTimeout(int ms) {
            o.serviceDiscoverTimeout = ms;
            return this;
        }

        public BleConnectOptions build() {
            return o;
        }
    }
}
