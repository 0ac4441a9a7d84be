// Stand-in for the BLE library's BluetoothClient, built on android.bluetooth.
package com.inuker.bluetooth.library;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.os.*;

import com.inuker.bluetooth.library.connect.listener.*;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.*;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.*;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothUtils;

import java.util.*;
import java.util.concurrent.*;

/**
 * Requests, GATT callbacks and responses all run on the main thread, one at a time. Codes: 0 ok,
 * -1 failed; connect status 16 connected (services discovered), 32 disconnected. The pre-API-33
 * GATT calls are used because they work on every level.
 */
@SuppressWarnings("deprecation")
public class BluetoothClient {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context ctx;
    private final BluetoothAdapter adapter;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>(); // main thread only
    private final Map<String, CopyOnWriteArrayList<BleConnectStatusListener>> statusListeners = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<BluetoothStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BluetoothBondListener> bondListeners = new CopyOnWriteArrayList<>();
    private ScanCallback scan;
    private SearchResponse searching;
    private final Runnable stopSearch = () -> endSearch(false);

    public BluetoothClient(Context context) {
        ctx = context.getApplicationContext();
        BluetoothManager m = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = m == null ? null : m.getAdapter();
        IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                int s = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                for (BluetoothStateListener l : stateListeners) {
                    if (s == BluetoothAdapter.STATE_ON || s == BluetoothAdapter.STATE_OFF) {
                        l.onBluetoothStateChanged(s == BluetoothAdapter.STATE_ON);
                    }
                }
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                for (BluetoothBondListener l : bondListeners) {
                    if (d != null) {
                        l.onBondStateChanged(d.getAddress(), i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0));
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(r, f);
        }
    }

    public boolean isBluetoothOpened() {
        return adapter != null && adapter.isEnabled();
    }

    /** The state listeners hear the result from the system's broadcast. */
    public boolean openBluetooth() {
        return adapter != null && adapter.enable();
    }

    /** An LE scan for the request's time; a new search cancels the running one. */
    public void search(SearchRequest request, SearchResponse response) {
        h.post(() -> {
            endSearch(true);
            BluetoothLeScanner s = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (s == null) {
                response.onSearchCanceled();
                return;
            }
            searching = response;
            scan = new ScanCallback() {
                @Override
                public void onScanResult(int type, ScanResult result) {
                    SearchResult r = new SearchResult(result);
                    h.post(() -> {
                        if (searching == response) {
                            response.onDeviceFounded(r);
                        }
                    });
                }
            };
            response.onSearchStarted();
            s.startScan(scan);
            h.postDelayed(stopSearch, request.getTotalTime());
        });
    }

    private void endSearch(boolean cancel) {
        SearchResponse r = searching;
        if (r == null) {
            return;
        }
        searching = null;
        h.removeCallbacks(stopSearch);
        BluetoothLeScanner s = adapter.getBluetoothLeScanner();
        if (s != null) {
            s.stopScan(scan);
        }
        if (cancel) {
            r.onSearchCanceled();
        } else {
            r.onSearchStopped();
        }
    }

    /**
     * Connects and discovers the services: 0 with the profile, or -1 once the retries are spent. A
     * connect while one is under way waits for the same answer.
     */
    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        h.post(() -> {
            Link l = links.get(mac);
            if (l != null && l.ready) {
                response.onResponse(0, l.profile);
                return;
            }
            if (l == null) {
                links.put(mac, l = new Link(mac, options));
                l.start();
            }
            l.rsp.add(response);
        });
    }

    public void disconnect(String mac) {
        h.post(() -> {
            if (links.containsKey(mac)) {
                links.get(mac).drop();
            }
        });
    }

    /** Enables notification and writes the CCC descriptor if there is one. */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        h.post(() -> {
            BluetoothGattCharacteristic c = ch(mac, service, character);
            Link l = links.get(mac);
            BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCC);
            if (c == null || !l.gatt.setCharacteristicNotification(c, true)) {
                response.onResponse(-1);
            } else if (d == null) {
                l.notifies.put(character, response);
                response.onResponse(0);
            } else {
                l.notifies.put(character, response);
                l.pending.put(character, response);
                d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (!l.gatt.writeDescriptor(d)) {
                    l.onDescriptorWrite(l.gatt, d, BluetoothGatt.GATT_FAILURE);
                }
            }
        });
    }

    /** Stops delivery and notification; the CCC descriptor is left as it is (notify rewrites it). */
    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        h.post(() -> {
            BluetoothGattCharacteristic c = ch(mac, service, character);
            if (c != null) {
                links.get(mac).notifies.remove(character);
                links.get(mac).gatt.setCharacteristicNotification(c, false);
            }
            response.onResponse(c == null ? -1 : 0);
        });
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        h.post(() -> {
            BluetoothGattCharacteristic c = ch(mac, service, character);
            if (c != null) {
                c.setValue(value);
                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            response.onResponse(c != null && links.get(mac).gatt.writeCharacteristic(c) ? 0 : -1);
        });
    }

    public void requestMtu(String mac, int mtu, BleMtuResponse response) {
        h.post(() -> {
            Link l = ready(mac);
            if (l == null) {
                response.onResponse(-1, null);
                return;
            }
            l.mtu = response;
            if (!l.gatt.requestMtu(mtu)) {
                l.onMtuChanged(l.gatt, 0, BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    public void requestConnectionPriority(String mac, int priority) {
        h.post(() -> {
            if (ready(mac) != null) {
                ready(mac).gatt.requestConnectionPriority(priority);
            }
        });
    }

    /** Nothing to clear: requests are not queued per device here. */
    public void clearRequest(String mac, int type) {
    }

    /** Nothing to refresh: no service cache is kept, services are discovered on every connect. */
    public void refreshCache(String mac) {
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners.computeIfAbsent(mac, k -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners.getOrDefault(mac, new CopyOnWriteArrayList<>()).remove(listener);
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.addIfAbsent(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerBluetoothBondListener(BluetoothBondListener listener) {
        bondListeners.addIfAbsent(listener);
    }

    public void unregisterBluetoothBondListener(BluetoothBondListener listener) {
        bondListeners.remove(listener);
    }

    private Link ready(String mac) {
        Link l = links.get(mac);
        return l != null && l.ready ? l : null;
    }

    private BluetoothGattCharacteristic ch(String mac, UUID service, UUID character) {
        Link l = ready(mac);
        BluetoothGattService s = l == null || service == null || character == null ? null : l.gatt.getService(service);
        return s == null ? null : s.getCharacteristic(character);
    }

    /** One GATT link; its callbacks are moved onto the main thread. */
    private class Link extends BluetoothGattCallback {
        final String mac;
        final BleConnectOptions o;
        final List<BleConnectResponse> rsp = new ArrayList<>();
        BleMtuResponse mtu;
        BluetoothGatt gatt;
        BleGattProfile profile;
        int tries;
        boolean ready, closed;
        final Map<UUID, BleNotifyResponse> notifies = new HashMap<>(), pending = new HashMap<>();
        final Runnable timeout = this::fail;

        Link(String mac, BleConnectOptions o) {
            this.mac = mac;
            this.o = o;
            tries = o.connectRetry;
        }

        void start() {
            h.postDelayed(timeout, o.connectTimeout);
            try {
                gatt = adapter.getRemoteDevice(mac).connectGatt(ctx, false, this, BluetoothDevice.TRANSPORT_LE);
            } catch (RuntimeException e) {
                gatt = null;
            }
            if (gatt == null) {
                h.post(this::fail);
            }
        }

        /** A step failed or timed out: connect again while retries are left, else give up. */
        void fail() {
            h.removeCallbacks(timeout);
            if (closed) {
                return;
            }
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            if (!ready && tries-- > 0) {
                start();
                return;
            }
            // the link ends: 32 if 16 was reported, -1 if the connect had no answer yet
            closed = true;
            links.remove(mac, this);
            if (BluetoothUtils.CONNECTED.remove(mac)) {
                status(32);
            }
            // Every failure answers -1 here, a timeout included, while the library itself reports
            // some failures, such as a timeout, with codes of their own.
            answer(-1);
        }

        void drop() {
            tries = 0;
            fail();
        }

        void answer(int code) {
            for (BleConnectResponse r : rsp) {
                r.onResponse(code, profile);
            }
            rsp.clear();
        }

        void status(int s) {
            for (BleConnectStatusListener l : statusListeners.getOrDefault(mac, new CopyOnWriteArrayList<>())) {
                l.onConnectStatusChanged(mac, s);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int st, int state) {
            h.post(() -> {
                if (closed || g != gatt || ready && state == BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                h.removeCallbacks(timeout);
                h.postDelayed(timeout, o.serviceDiscoverTimeout);
                if (state != BluetoothProfile.STATE_CONNECTED || st != BluetoothGatt.GATT_SUCCESS || !g.discoverServices()) {
                    fail();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int st) {
            h.post(() -> {
                if (closed || g != gatt || ready) {
                    return;
                }
                if (st != BluetoothGatt.GATT_SUCCESS) {
                    fail();
                    return;
                }
                h.removeCallbacks(timeout);
                ready = true;
                profile = new BleGattProfile(g.getServices());
                BluetoothUtils.CONNECTED.add(mac);
                answer(0);
                status(16);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int value, int st) {
            h.post(() -> {
                if (mtu != null) {
                    mtu.onResponse(st == 0 ? 0 : -1, st == 0 ? value : null);
                }
                mtu = null;
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) {
            h.post(() -> {
                UUID c = d.getCharacteristic().getUuid();
                BleNotifyResponse r = pending.remove(c);
                if (r != null && st != 0) {
                    notifies.remove(c);
                }
                if (r != null) {
                    r.onResponse(st == 0 ? 0 : -1);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            h.post(() -> {
                BleNotifyResponse r = closed ? null : notifies.get(c.getUuid());
                if (r != null) {
                    r.onNotify(c.getService().getUuid(), c.getUuid(), value);
                }
            });
        }

        /** Before API 33 only this form is called; from 33 on the one above carries the value. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (Build.VERSION.SDK_INT < 33) {
                onCharacteristicChanged(g, c, c.getValue().clone());
            }
        }
    }
}
