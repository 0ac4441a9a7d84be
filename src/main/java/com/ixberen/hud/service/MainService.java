/*
 * Links this background worker service to HUD devices over BLE, with a UDP path for devices that
 * are not linked, and turns AMap navigation callbacks into device frames. startWork builds the
 * Bluetooth client and the UDP receiver, then starts a 10 s reload and heartbeat timer, a 3 s UDP
 * receive timer and a 50 ms writer that drains CommandUtil's shared queue. A device is added to
 * waitConnectMaps by MAC when a link is started, and moves into connectMaps by serial once its
 * frames carry a serial from the cached device list. EventBus carries requests in through
 * onEventAsync and state out as BLEEvent posts. isBind switches between binding mode and normal
 * auto-connect.
 */
package com.ixberen.hud.service;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AimlessModeListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothUtils;
import com.orhanobut.logger.Logger;
import com.shihoo.daemon.work.AbsWorkService;
import com.ixberen.hud.App;
import com.ixberen.hud.bean.BLEDeviceInfo;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.deviceparse.ParseUtil;
import com.ixberen.hud.deviceparse.ReceiveInfo;
import com.ixberen.hud.deviceparse.Tool;
import com.ixberen.hud.event.BLEEvent;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.AppExecutors;
import com.ixberen.hud.util.CommandUtil;
import com.ixberen.hud.util.Common;
import com.ixberen.hud.util.GPSUtilHideUtil;
import com.ixberen.hud.util.TimerUtil;
import com.ixberen.hud.util.UDPUtil;
import com.ixberen.hud.util.UDPUtil2;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainService extends AbsWorkService {
    /**
     * Created in initBLE. Apart from the null-checked calls in clearBLE, initListener and
     * unListener, methods use it directly, so they expect startWork to have run first.
     */
    private BluetoothClient mBluetoothClient;
    /**
     * Filled from map when a scan stops or is cancelled, and emptied by clearData when the next
     * scan starts. searchConnect walks it.
     */
    private List<BLEDeviceInfo> scanResult = new ArrayList<>();
    /**
     * MAC to device for the running scan, so each address is reported only once per scan.
     */
    private ArrayMap<String, BLEDeviceInfo> map = new ArrayMap<>();
    /**
     * Serial to device for links whose serial passed isSn. The concurrent skip-list map keeps
     * serial order and lets the 50 ms writer iterate while Bluetooth callbacks on other threads
     * add or remove entries.
     */
    private Map<Integer, BLEDeviceInfo> connectMaps = new ConcurrentSkipListMap<>();

    /**
     * MAC to device for every link that has been started. addConnect and removeConnect act only on
     * MACs found here.
     */
    private ArrayMap<String, BLEDeviceInfo> waitConnectMaps = new ArrayMap<>();
    /**
     * MACs that loadCarDevices and searchConnect must skip. Entries are added when a frame's
     * serial is not cached or the expected characteristics are missing. The map is emptied at bind
     * start, at the delayed bind exit and on event 10.
     */
    private ArrayMap<String, BLEDeviceInfo> notConnectMaps = new ArrayMap<>();

    private Disposable mDisposable, udpDisposable;
    private Disposable perDisposable;

    /**
     * True while binding. It lengthens scan and connect timeouts, stops loadCarDevices, addConnect
     * and removeConnect, and sends notification frames to bindByData instead of saveBle.
     */
    private volatile boolean isBind = false;//线程安全

    /**
     * connect looks for the New_ service first and falls back to the Old_ one. Characteristic
     * UUIDs are matched as lowercased strings, so these constants must stay lowercase to match.
     */
    private static final String Old_Service = "0000fe95-0000-1000-8000-00805f9b34fb";
    private static final String Old_Write = "00000100-0000-1000-8000-00805f9b34fb";
    private static final String Old_Read = "00000200-0000-1000-8000-00805f9b34fb";
    private static final String New_Service = "3ccc0000-9a2f-4043-afbb-0534acdd1b23";
    private static final String New_Write = "3ccc0001-9a2f-4043-afbb-0534acdd1b23";
    private static final String New_Read = "3ccc0002-9a2f-4043-afbb-0534acdd1b23";

    private AMapNavi aMapNavi;
    private AMapNaviListener aMapNaviListener;
    private AimlessModeListener aimlessModeListener;

    private UDPUtil udpUtil;
    /**
     * Cached car device list loaded in loadCarDevices. It is the reference for isSn,
     * getCarDeviceInfo, heartbeats and status posts, and stays null until the first load outside
     * binding.
     */
    private List<CarDeviceInfo> deviceInfos;
    private TimerUtil timerUtil;
    /**
     * Last lane data from showLaneInfo, set back to null by hideLaneInfo. The 50 ms writer reads
     * it only while hasRoad is true.
     */
    private volatile AMapLaneInfo aMapLaneInfo;

    private Thread thread;

    /**
     * Time of the last forwarded type-17 frame. It is one timestamp shared by all linked devices,
     * and it throttles them together to one frame per 3 s.
     */
    private volatile long ctime = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command. The navigation listeners are built and added to AMapNavi
        // only on the first one.
        if (aMapNaviListener == null) {
            initAmapListener();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration is what makes onEventAsync receive BLEEvent posts. onDestroy unregisters
        // it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before clearBLE so that removeConnect, which does nothing while binding, still
        // handles the disconnect callbacks that follow.
        isBind = false;
        AMapNavi.destroy();
        EventBus.getDefault().unregister(this);
        clearBLE();
        // clearBLE unregisters only for linked devices; the rest are released here.
        unListener(null);
        // Drops the per-MAC connect status listener for each device a link was started for,
        // including ones that never reached connectMaps.
        for (BLEDeviceInfo bleDeviceInfo : waitConnectMaps.values()) {
            unListener(bleDeviceInfo);
        }
    }

    /**
     * 初始化UDP
     */
    private void initUDP() {
        udpUtil = UDPUtil.getInstance();
        // Text datagrams are read as JSON GNSS data and posted as event 13. Binary datagrams go
        // through ParseUtil and are posted as event 15.
        udpUtil.setOnReceiveDataListener(new UDPUtil.OnReceiveDataListener() {
            @Override
            public void onOnReceiveData(String res) {
                /**
                 * 以字符串接受
                 */
                try {
                    Logger.d("udp接收数据：" + res);
                    // Any exception here is caught and logged, including a null result from empty
                    // input, so one bad datagram does not stop later ones.
                    ReceiveInfo.GNSS gnss = new Gson().fromJson(res, ReceiveInfo.GNSS.class);
                    gnss.setsn(gnss.getSN());
                    BLEEvent bleEvent = new BLEEvent(13);
                    bleEvent.setGnss(gnss);
                    bleEvent.setSn(gnss.getSN());
                    EventBus.getDefault().post(bleEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOnReceiveData(byte[] bytes) {
                Logger.d("udp接收数据：" + Common.bytesToHexString(bytes));
                ReceiveInfo receiveInfo = ParseUtil.receive(bytes);
                if (receiveInfo != null) {
                    Logger.d("udp解析数据：" + receiveInfo);
                    // The lookup uses the frame header's serial as the connectMaps key.
                    if (connectMaps.get(receiveInfo.getHeader().getSn()) != null) {//蓝牙连接，抛弃此处数据
                        return;
                    }
                    // Only G9 frames continue. This matches writeData(byte[], int), which sends
                    // commands over UDP only to G9 entries.
                    if (receiveInfo.getHeader().isNotG9()) {
                        return;
                    }
                    Common.parseSetting(receiveInfo);
                    BLEEvent bleEvent = new BLEEvent(15);
                    bleEvent.setReceiveInfo(receiveInfo);
                    bleEvent.setSn(receiveInfo.getHeader().getSn());
                    EventBus.getDefault().post(bleEvent);
                }
            }
        });
        // Runs the first heartbeat and receive off the calling thread. After that, udpDisposable
        // calls receiveData again every 3 s.
        AppExecutors.getInstance().execute(() -> {
            sendUdpHeart();
            udpUtil.receiveData();
        });
    }

    /**
     * 发送UDP心跳包
     */
    private void sendUdpHeart() {
        // Sends one empty-payload frame with purpose 3 for each cached entry that has device info.
        // Entries without device info are skipped.
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            return;
        }
        for (int i = 0; i < deviceInfos.size(); i++) {
            CarDeviceInfo carDeviceInfo = deviceInfos.get(i);
            if (null == carDeviceInfo.getDeviceInfo()) {
                continue;
            }
            sendUdpData(new byte[0], carDeviceInfo.getDeviceInfo().getSn(), 3);
        }
    }

    /**
     * 通过UDP发送数据
     */
    private void sendUdpData(byte[] bytes, int sn, int purpose) {
        // Tool.bleCommandToUdp wraps a BLE command with the serial and a purpose. This class uses
        // purpose 3 for heartbeats and 4 for queued commands.
        byte[] data = Tool.bleCommandToUdp(bytes, sn, purpose);
        udpUtil.sendData(data);
    }

    /**
     * Posts one event 14 per cached entry. The serial is set only when the entry has device info,
     * so other entries post an event with no serial set.
     */
    private void sendUDPStatus() {
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            return;
        }
        for (int i = 0; i < deviceInfos.size(); i++) {
            CarDeviceInfo carDeviceInfo = deviceInfos.get(i);
            BLEEvent bleEvent = new BLEEvent(14);
            if (carDeviceInfo.getDeviceInfo() != null) {
                bleEvent.setSn(carDeviceInfo.getSn());
            }
            EventBus.getDefault().post(bleEvent);
        }
    }

    /**
     * 初始化蓝牙
     */
    private void initBLE() {
        // Listeners are registered before the state check, so a later switch-on reaches
        // mBluetoothStateListener, which then calls loadCarDevices. Event 5 first reports the
        // current on/off state.
        mBluetoothClient = new BluetoothClient(this);
        initListener();
        boolean isOpen = mBluetoothClient.isBluetoothOpened();
        EventBus.getDefault().post(new BLEEvent(5, isOpen));
        if (isOpen) {
            loadCarDevices();
        } else {
            openBLE();
        }
    }

    /**
     * 加载车机设备并连接蓝牙
     */
    private void loadCarDevices() {
        // Does nothing while binding, because binding handles its own scan and connect.
        if (isBind) {
            return;
        }
        deviceInfos = ACacheUtil.getCarDeviceInfoList(Utils.getApp());
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            return;
        }
        // count holds the entries that have device info. loadCount holds those already linked,
        // with a cached BLE record, or with a stored MAC. A scan starts only when some entry has
        // none of these and nothing is linked. For example, two entries, one cached and one bare,
        // with no links: count 2, loadCount 1, connectMaps empty, so search runs. With one link it
        // returns at the size check.
        int count = 0, loadCount = 0;
        for (int i = 0; i < deviceInfos.size(); i++) {
            CarDeviceInfo carDeviceInfo = deviceInfos.get(i);
            if (carDeviceInfo.getDeviceInfo() == null) {
                continue;
            }
            int sn = carDeviceInfo.getDeviceInfo().getSn();
            count++;
            // A device already linked is skipped, and the devices after it are still processed.
            if (isConnect(sn)) {//连接中，忽略此刻数据处理
                loadCount++;
                continue;
            }
            // Looks up the record addConnect cached under the serial text, which can include the
            // service and characteristic UUIDs from an earlier link.
            BLEDeviceInfo bleDeviceInfo = ACacheUtil.getBLEDeviceInfo("" + sn, Utils.getApp());
            if (bleDeviceInfo != null) {
                loadCount++;
                if (isNotConnect(bleDeviceInfo.getMac())) {
                    continue;
                }
                if (addWait(bleDeviceInfo)) {
                    // addWait always returns true, so every MAC not in notConnectMaps gets a
                    // connect 1 s later on the scheduler, even if it was already waiting.
                    AppExecutors.getInstance().schedule().schedule(new Runnable() {
                        @Override
                        public void run() {
                            connect(bleDeviceInfo);
                        }
                    }, 1, TimeUnit.SECONDS);
                }
            } else {
                if (TextUtils.isEmpty(carDeviceInfo.getDeviceInfo().getMac())) {
                    continue;
                }
                // With no cached record, builds one from the serial and MAC stored in the car
                // entry. connect fills in the UUIDs.
                BLEDeviceInfo macDeviceInfo = new BLEDeviceInfo();
                macDeviceInfo.setSn(carDeviceInfo.getDeviceInfo().getSn());
                macDeviceInfo.setMac(carDeviceInfo.getDeviceInfo().getMac());
                loadCount++;
                if (isNotConnect(macDeviceInfo.getMac())) {
                    continue;
                }
                if (addWait(macDeviceInfo)) {
                    AppExecutors.getInstance().schedule().schedule(new Runnable() {
                        @Override
                        public void run() {
                            connect(macDeviceInfo);
                        }
                    }, 1, TimeUnit.SECONDS);
                }
            }
        }
        if (count == loadCount) {
            return;
        }
        if (connectMaps.size() == count) {
            return;
        }
        if (connectMaps.size() > 0) {
            return;
        }
        search();
    }

    private void searchConnect() {
        // Connects right away, unlike loadCarDevices' 1 s delay. Scanned records never get setSn
        // before this, so addConnect keeps them waiting until saveBle supplies the serial from a
        // frame.
        for (int i = 0; i < scanResult.size(); i++) {
            BLEDeviceInfo bleDeviceInfo = scanResult.get(i);
            if (isNotConnect(bleDeviceInfo.getMac())) {
                continue;
            }
            if (addWait(bleDeviceInfo)) {
                connect(bleDeviceInfo);
            }
        }
    }

    /**
     * 保存蓝牙连接
     */
    private boolean saveBle(int sn, String mac) {
        // Runs for each notification outside binding. An unknown serial adds the MAC to
        // notConnectMaps, disconnects it and returns false so the frame is dropped. A known serial
        // returns true, and if the MAC is waiting, its record gets the serial and is promoted.
        // isConnect also posts event 6 on every call here.
        if (!isSn(sn)) {
            BLEDeviceInfo tmp = waitConnectMaps.get(mac);
            if (tmp != null) {
                notConnectMaps.put(tmp.getMac(), tmp);
            } else {
                // No waiting record exists for this MAC, so a new one is made and put in both
                // maps.
                BLEDeviceInfo bleDeviceInfo = new BLEDeviceInfo();
                bleDeviceInfo.setSn(sn);
                bleDeviceInfo.setMac(mac);

                notConnectMaps.put(mac, bleDeviceInfo);

                waitConnectMaps.put(mac, bleDeviceInfo);
            }
            mBluetoothClient.disconnect(mac);
            return false;
        }
        if (isConnect(sn)) {
            return true;
        }
        BLEDeviceInfo bleDeviceInfo = waitConnectMaps.get(mac);
        if (bleDeviceInfo != null) {
            bleDeviceInfo.setSn(sn);
            addConnect(bleDeviceInfo.getMac());
        }
        return true;
    }

    private boolean isNotConnect(String mac) {
        if (notConnectMaps.containsKey(mac)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false whenever deviceInfos has not been loaded, so saveBle rejects every serial
     * until loadCarDevices has run outside binding.
     */
    private boolean isSn(int sn) {
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            return false;
        }
        for (int i = 0; i < deviceInfos.size(); i++) {
            CarDeviceInfo carDeviceInfo = deviceInfos.get(i);
            if (carDeviceInfo.getDeviceInfo() == null) {
                continue;
            }
            if (sn == carDeviceInfo.getDeviceInfo().getSn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first record stored for a MAC is kept. A later record with the same MAC is not stored,
     * though callers still connect with it.
     */
    private boolean addWait(BLEDeviceInfo bleDeviceInfo) {
        if (waitConnectMaps.containsKey(bleDeviceInfo.getMac())) {
            return true;
        }

        waitConnectMaps.put(bleDeviceInfo.getMac(), bleDeviceInfo);

        return true;
    }

    /**
     * Needs all three: not binding, the MAC waiting, and a serial above 0. Event 6 true is posted
     * whether the serial is new or already linked. Only a new serial is stored in connectMaps and
     * cached through ACacheUtil.
     */
    private boolean addConnect(String mac) {
        if (isBind) {
            return false;
        }
        if (!waitConnectMaps.containsKey(mac)) {
            return false;
        }
        BLEDeviceInfo bleDeviceInfo = waitConnectMaps.get(mac);
        if (bleDeviceInfo == null) {
            return false;
        }
        int sn = bleDeviceInfo.getSn();
        if (sn <= 0) {
            return false;
        }
        if (connectMaps.containsKey(sn)) {
            BLEEvent bleEvent = new BLEEvent(6, true);
            bleEvent.setSn(sn);
            EventBus.getDefault().post(bleEvent);
            return true;
        }
        BLEEvent bleEvent = new BLEEvent(6, true);
        bleEvent.setSn(sn);
        EventBus.getDefault().post(bleEvent);
        connectMaps.put(sn, bleDeviceInfo);
        ACacheUtil.saveBLEDeviceInfo(bleDeviceInfo, "" + sn, Utils.getApp());
        return true;
    }

    /**
     * Removes the MAC from waiting even when its serial is not positive. Event 6 false is posted,
     * and the serial removed, only when it was linked.
     */
    private boolean removeConnect(String mac) {
        if (isBind) {
            return false;
        }
        if (!waitConnectMaps.containsKey(mac)) {
            return false;
        }
        BLEDeviceInfo bleDeviceInfo = waitConnectMaps.get(mac);
        if (bleDeviceInfo == null) {
            return false;
        }
        waitConnectMaps.remove(mac);
        int sn = bleDeviceInfo.getSn();
        if (sn <= 0) {
            return true;
        }
        if (!connectMaps.containsKey(sn)) {
            return true;
        }
        BLEEvent bleEvent = new BLEEvent(6, false);
        bleEvent.setSn(sn);
        EventBus.getDefault().post(bleEvent);
        connectMaps.remove(sn);
        return true;
    }

    /**
     * 判断是否在连接
     */
    private boolean isConnect(int sn) {
        BLEDeviceInfo bleDeviceInfo = connectMaps.get(sn);
        if (bleDeviceInfo == null) {
            BLEEvent bleEvent = new BLEEvent(6, false);
            bleEvent.setSn(sn);
            EventBus.getDefault().post(bleEvent);
            return false;
        }
        if (!isConnect(bleDeviceInfo.getMac())) {
            BLEEvent bleEvent = new BLEEvent(6, false);
            bleEvent.setSn(sn);
            EventBus.getDefault().post(bleEvent);
            removeConnect(bleDeviceInfo.getMac());
            return false;
        }
        BLEEvent bleEvent = new BLEEvent(6, true);
        bleEvent.setSn(sn);
        EventBus.getDefault().post(bleEvent);
        return true;
    }

    private boolean isConnect(String mac) {
        return BluetoothUtils.isDeviceConnected(mac);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventAsync(BLEEvent bleEvent) {
        int type = bleEvent.getType();
        switch (type) {
            case 1:
                openBLE();
                break;
            case 2:
                search();
                break;
            case 9:
                BLEDeviceInfo bleDeviceInfo = bleEvent.getBleDeviceInfo();
                if (bleDeviceInfo != null) {
                    if (addWait(bleDeviceInfo)) {
                        connect(bleDeviceInfo);
                    }
                }
                break;
            case 10:
                /**
                 * 指定丢失，重新扫描
                 */
                if (bleEvent.getSn() > 0) {
                    // The lost device's MAC is added to notConnectMaps and disconnected.
                    // notConnectMaps is then emptied, so loadCarDevices reconsiders every cached
                    // MAC.
                    BLEDeviceInfo lostDeviceInfo = connectMaps.get(bleEvent.getSn());
                    if (lostDeviceInfo != null) {
                        notConnectMaps.put(lostDeviceInfo.getMac(), lostDeviceInfo);
                        mBluetoothClient.disconnect(lostDeviceInfo.getMac());
                    }
                }
                notConnectMaps.clear();
                loadCarDevices();
                sendUdpHeart();
                break;
            case 12:
                // Reloads and reconnects cached devices, then posts status event 14 for each
                // cached entry.
                loadCarDevices();
                sendUDPStatus();
                break;
            case 16:
                navi_start();
                break;
            case 17:
                navi_end();
                break;
            case 18:
                ble_bind(bleEvent.getBind_status(), bleEvent.getMac());
                break;
        }
    }

    /**
     * 0开始绑定，1延迟10秒退出绑定，2绑定中，3退出绑定
     */
    private void ble_bind(int status, String mac) {
        switch (status) {
            case 0://开始
                // isBind is set before clearBLE. The disconnects it causes are then ignored by
                // removeConnect, so connectMaps keeps its entries during binding.
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
                isBind = true;
                notConnectMaps.clear();
                // clearBLE disconnects every registered device and unregisters the state and bond
                // listeners for each one; they are registered again so state changes still scan.
                clearBLE();
                initListener();
                if (mBluetoothClient.isBluetoothOpened()) {
                    search();
                } else {
                    openBLE();
                }
                break;
            case 1://10秒后退出
                // After 10 s: leave binding, drop skip marks, promote the bound MAC if it is
                // waiting with a serial, then reload cached devices.
                AppExecutors.getInstance().schedule().schedule(new Runnable() {
                    @Override
                    public void run() {
                        isBind = false;
                        notConnectMaps.clear();
                        if (!TextUtils.isEmpty(mac)) {
                            addConnect(mac);
                        }
                        loadCarDevices();
                    }
                }, 10, TimeUnit.SECONDS);
                break;
            case 2:
                // Drops the current link for the given MAC while staying in binding mode.
                isBind = true;
                if (!TextUtils.isEmpty(mac)) {
                    clear(mac);
                }
                break;
            case 3://退出
                isBind = false;
                loadCarDevices();
                break;
        }
    }

    /**
     * Reports a frame received during binding with its serial, MAC and model. connect also posts
     * event 19, with serial 0 and an empty MAC, when a device lacks the read characteristic.
     */
    private void bindByData(int sn, String mac, int model) {
        BLEEvent bleEvent = new BLEEvent(19);
        bleEvent.setSn(sn);
        bleEvent.setMac(mac);
        bleEvent.setModel(model);
        EventBus.getDefault().post(bleEvent);
    }

    /**
     * Shared between the AMap callbacks and the 50 ms writer. dis above 0 means a turn step is
     * active and gates most navigation frames. typ starts at 641, the code onNaviInfoUpdate uses
     * for going straight.
     */
    private volatile int dis = 0;
    private volatile int typ = 641;
    private volatile boolean hasRoad = false;

    /**
     * 停止导航
     */
    private void navi_end() {
        // Resets step state and queues type 9 frames. naviCommandWrite writes type 9 to every
        // linked device without further checks. These frames reset lane, compass (mode 1), turn
        // and distance.
        dis = 0;
        typ = 641;
        hasRoad = false;
        naviCommandSet(new CommandUtil.CommandBean(9,Tool.setRoadCommand(0, null)));
        naviCommandSet(new CommandUtil.CommandBean(9,Tool.setCompassCommand(0, 1)));
        naviCommandSet(new CommandUtil.CommandBean(9,Tool.setNaviInfoCommand(0, typ,0)));
        naviCommandSet(new CommandUtil.CommandBean(9,Tool.setNaviInfoDisCommand(0, 0)));
        Common.saveLogEnd();
    }

    /**
     * 开始导航
     */
    private void navi_start() {
        // Same reset as navi_end, except the compass frame uses mode 2 and the log is started
        // instead of ended.
        dis = 0;
        typ = 641;
        hasRoad = false;
        naviCommandSet(new CommandUtil.CommandBean(9,Tool.setRoadCommand(0, null)));
        naviCommandSet(new CommandUtil.CommandBean(9,Tool.setCompassCommand(0, 2)));
        naviCommandSet(new CommandUtil.CommandBean(9,Tool.setNaviInfoCommand(0, typ,0)));
        naviCommandSet(new CommandUtil.CommandBean(9,Tool.setNaviInfoDisCommand(0, 0)));
        Common.saveLogStart();
    }

    /**
     * 打开蓝牙
     */
    private void openBLE() {
        // Only requests the switch-on. mBluetoothStateListener handles what follows.
        if (!mBluetoothClient.isBluetoothOpened()) {
            mBluetoothClient.openBluetooth();
        }
    }

    /**
     * 搜索蓝牙设备
     */
    private void search() {
        // Scans 30 s while binding and 10 s otherwise. The same choice sets the connect timeout in
        // connect.
        int MAX_TIME = isBind ? 30 * 1000 : 10 * 1000;
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(MAX_TIME, 1)
                .build();
        mBluetoothClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                // Results are kept until the next scan starts, so scanResult stays readable
                // between scans.
                clearData();
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // Devices without a name, or whose name lacks the fixed fragment, are ignored.
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                if (device.getName().indexOf("uTour") < 0) {
                    return;
                }
                // The first sighting of each address is posted as event 20 straight away. The full
                // list follows as event 7 when the scan ends.
                if (!map.containsKey(device.getAddress())) {
                    BLEDeviceInfo bleDeviceInfo = new BLEDeviceInfo();
                    bleDeviceInfo.setName(device.getName());
                    bleDeviceInfo.setMac(device.getAddress());
                    map.put(bleDeviceInfo.getMac(), bleDeviceInfo);
                    BLEEvent bleEvent = new BLEEvent(20);
                    bleEvent.setBleDeviceInfo(bleDeviceInfo);
                    EventBus.getDefault().post(bleEvent);
                }
            }

            @Override
            public void onSearchStopped() {
                // Both branches post event 7. The list is empty when nothing matched. Cancel is
                // handled the same way as stop.
                if (!map.isEmpty()) {
                    Iterator<Map.Entry<String, BLEDeviceInfo>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, BLEDeviceInfo> entry = iterator.next();
                        scanResult.add(entry.getValue());
                    }
                    BLEEvent bleEvent = new BLEEvent(7);
                    bleEvent.setScanResult(scanResult);
                    EventBus.getDefault().post(bleEvent);
                } else {
                    BLEEvent bleEvent = new BLEEvent(7);
                    bleEvent.setScanResult(scanResult);
                    EventBus.getDefault().post(bleEvent);
                }
                if (!isBind) {//非绑定情况连接蓝牙
                    searchConnect();
                }
            }

            @Override
            public void onSearchCanceled() {
                if (!map.isEmpty()) {
                    Iterator<Map.Entry<String, BLEDeviceInfo>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, BLEDeviceInfo> entry = iterator.next();
                        scanResult.add(entry.getValue());
                    }
                    BLEEvent bleEvent = new BLEEvent(7);
                    bleEvent.setScanResult(scanResult);
                    EventBus.getDefault().post(bleEvent);
                } else {
                    BLEEvent bleEvent = new BLEEvent(7);
                    bleEvent.setScanResult(scanResult);
                    EventBus.getDefault().post(bleEvent);
                }
                if (!isBind) {//非绑定情况连接蓝牙
                    searchConnect();
                }
            }
        });
    }

    /**
     * 连接设备
     */
    private void connect(BLEDeviceInfo bleDeviceInfo) {
        // A status listener is registered before connecting so that system statuses 16 and 32
        // reach addConnect and removeConnect. If the MAC is already connected, the code only tries
        // to promote it.
        int MAX_TIME = isBind ? 30 * 1000 : 10 * 1000;
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(1)
                .setConnectTimeout(MAX_TIME)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(15 * 1000)
                .build();
        if (!isConnect(bleDeviceInfo.getMac())) {
            mBluetoothClient.registerConnectStatusListener(bleDeviceInfo.getMac(), mBleConnectStatusListener);
            mBluetoothClient.connect(bleDeviceInfo.getMac(), options, (code, profile) -> {
                // Code 0 is success. The record's service UUID and characteristics come from the
                // New_ service when present, otherwise from the Old_ one.
                if (code == 0) {
                    BleGattService newService = profile.getService(UUID.fromString(New_Service));
                    if (newService != null) {
                        Logger.d("new_service:" + newService.getUUID().toString());
                        bleDeviceInfo.setServiceUUID(newService.getUUID());
                        for (BleGattCharacter newCharacter : newService.getCharacters()) {
                            Logger.d("new_chart:" + newCharacter.getUuid().toString());
                            if (newCharacter.getUuid().toString().toLowerCase().equals(New_Write)) {
                                bleDeviceInfo.setWriteCharacterUUID(newCharacter.getUuid());
                            }
                            if (newCharacter.getUuid().toString().toLowerCase().equals(New_Read)) {
                                bleDeviceInfo.setReadCharacterUUID(newCharacter.getUuid());
                            }
                        }
                    } else {
                        BleGattService oldService = profile.getService(UUID.fromString(Old_Service));
                        if (oldService != null) {
                            Logger.d("old_service:" + oldService.getUUID().toString());
                            bleDeviceInfo.setServiceUUID(oldService.getUUID());
                            for (BleGattCharacter oldCharacter : oldService.getCharacters()) {
                                Logger.d("old_chart:" + oldCharacter.getUuid().toString());
                                if (oldCharacter.getUuid().toString().toLowerCase().equals(Old_Write)) {
                                    bleDeviceInfo.setWriteCharacterUUID(oldCharacter.getUuid());
                                }
                                if (oldCharacter.getUuid().toString().toLowerCase().equals(Old_Read)) {
                                    bleDeviceInfo.setReadCharacterUUID(oldCharacter.getUuid());
                                }
                            }
                        }
                    }
                    if (bleDeviceInfo.getReadCharacterUUID() == null) {//既不匹配老的UUID也不匹配新的UUID，断开连接
                        notConnectMaps.put(bleDeviceInfo.getMac(), bleDeviceInfo);
                        mBluetoothClient.disconnect(bleDeviceInfo.getMac());
                        if (isBind) {
                            BLEEvent bleEvent = new BLEEvent(19);
                            bleEvent.setSn(0);
                            bleEvent.setMac("");
                            EventBus.getDefault().post(bleEvent);
                        }
                        return;//没有配置项，直接退出
                    }
                    if (!isConnect(bleDeviceInfo.getMac()) && !isBind) {
                        clear(bleDeviceInfo.getMac());
                        loadCarDevices();
                        return;//已断开且非绑定状态，重新加载
                    }
                    // A 511-byte MTU is requested and the result is only logged.
                    mBluetoothClient.requestMtu(bleDeviceInfo.getMac(), 511, (i, mtu) -> {
                        Logger.d("requestMtu---code:" + i + " data:" + mtu);
                    });
                    // Requested right after the MTU request. Neither result is waited for before
                    // the delayed notify.
                    mBluetoothClient.requestConnectionPriority(bleDeviceInfo.getMac(), BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // Subscribing waits 2 s after these requests. setNotify checks the link again
                    // before acting.
                    AppExecutors.getInstance().schedule().schedule(new Runnable() {
                        @Override
                        public void run() {
                            setNotify(bleDeviceInfo);
                        }
                    }, 2, TimeUnit.SECONDS);
                } else if (code == -1) {
                    clear(bleDeviceInfo.getMac());
                    loadCarDevices();
                }
            });
        } else {
            addConnect(bleDeviceInfo.getMac());
        }
    }

    /**
     * 运用第三方库订阅硬件返回数据处理
     */
    private void setNotify(BLEDeviceInfo bleDeviceInfo) {
        // Unsubscribes the same characteristic before subscribing, so repeated calls replace the
        // subscription. Nothing happens if the link has dropped.
        if(isConnect(bleDeviceInfo.getMac())) {
            unNotify(bleDeviceInfo);
            mBluetoothClient.notify(bleDeviceInfo.getMac(), bleDeviceInfo.getServiceUUID(), bleDeviceInfo.getReadCharacterUUID(), new BleNotifyResponse() {
                @Override
                public void onNotify(UUID service, UUID character, byte[] value) {
                    Logger.d("接收数据：" + Common.bytesToHexString(value));
                    // Each notification is parsed alone. Frames ParseUtil returns null for are
                    // ignored.
                    ReceiveInfo receiveInfo = ParseUtil.receive(value);
                    if (receiveInfo != null) {
                        Logger.d("蓝牙解析：" + receiveInfo);
                        // During binding, frames are not checked against the cached serials and
                        // are only reported.
                        if (isBind) {
                            bindByData(receiveInfo.getHeader().getSn(), bleDeviceInfo.getMac(), receiveInfo.getHeader().getModel());
                        } else {
                            if (saveBle(receiveInfo.getHeader().getSn(), bleDeviceInfo.getMac())) {
                                // Setting parsing and event posting run on AppExecutors, not in
                                // the notification callback.
                                AppExecutors.getInstance().execute(() -> {
                                    Common.parseSetting(receiveInfo);//解析参数
                                    if (receiveInfo.getType() == 17) {
                                        // For example, frames at 0 s, 1.5 s and 3.2 s after the
                                        // last forward: the first and third pass and the second is
                                        // dropped. Non-G9 frames with active GNSS are also
                                        // forwarded raw through UDPUtil2.
                                        if (System.currentTimeMillis() - ctime > 3000) {//3秒钟接受一次
                                            ctime = System.currentTimeMillis();
                                            if (receiveInfo.getHeader().isNotG9() && receiveInfo.getGnss().getActive() != 0) {
                                                UDPUtil2.getInstance().sendData(value);
                                            }
                                            BLEEvent evt = new BLEEvent(8);
                                            evt.setReceiveInfo(receiveInfo);
                                            evt.setSn(receiveInfo.getHeader().getSn());
                                            EventBus.getDefault().post(evt);
                                        }
                                    } else if (receiveInfo.getType() == 6) {
                                        return;
                                    } else {
                                        BLEEvent evt = new BLEEvent(8);
                                        evt.setReceiveInfo(receiveInfo);
                                        evt.setSn(receiveInfo.getHeader().getSn());
                                        EventBus.getDefault().post(evt);
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onResponse(int code) {
                    // Once subscribed, queues a settings read, calls GPSUtilHideUtil.create, and
                    // queues a time sync 2 s later. All are keyed by the record's serial.
                    if (code == 0) {
                        Logger.d("setNotify成功");
                        getSetting(bleDeviceInfo.getSn());//读取参数
                        GPSUtilHideUtil.create(bleDeviceInfo.getSn());
                        AppExecutors.getInstance().schedule().schedule(new Runnable() {
                            @Override
                            public void run() {
                                setTime(bleDeviceInfo.getSn());//同步时间
                            }
                        }, 2, TimeUnit.SECONDS);
                    }
                }
            });
        }
    }

    /**
     * 断开订阅
     */
    private void unNotify(BLEDeviceInfo bleDeviceInfo) {
        // A null record is skipped. The unsubscribe result is not checked.
        if (bleDeviceInfo != null) {
            mBluetoothClient.unnotify(bleDeviceInfo.getMac(), bleDeviceInfo.getServiceUUID(), bleDeviceInfo.getReadCharacterUUID(), new BleUnnotifyResponse() {
                @Override
                public void onResponse(int code) {

                }
            });
        }
    }

    /**
     * 写入数据，未蓝牙连接的G9设备走UDP
     */
    private void writeData(byte[] data, int sn) {
        // Used for type 8 commands with a target serial. The 30 ms sleep runs on the 50 ms
        // writer's thread. A linked serial is written over BLE. Otherwise the bytes go over UDP
        // with purpose 4 to a matching G9 entry, and are not sent at all if none matches.
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BLEDeviceInfo bleDeviceInfo = connectMaps.get(sn);
        if (bleDeviceInfo == null) {
            if (deviceInfos == null) {
                return;
            }
            for (int i = 0; i < deviceInfos.size(); i++) {
                CarDeviceInfo carDeviceInfo = deviceInfos.get(i);
                if (carDeviceInfo.getDeviceInfo() == null) {
                    continue;
                }
                if (carDeviceInfo.isNotG9()) {
                    continue;
                }
                if (carDeviceInfo.getDeviceInfo().getSn() == sn) {
                    sendUdpData(data, sn, 4);
                    break;
                }
            }
            return;
        }
        Logger.d("开始写入数据：" + Common.bytesToHexString(data));
        mBluetoothClient.writeNoRsp(bleDeviceInfo.getMac(), bleDeviceInfo.getServiceUUID(), bleDeviceInfo.getWriteCharacterUUID(), data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    Logger.d("writeData成功：" + Common.bytesToHexString(data));
                } else {
                    // A failed write drops the link's requests and cache and disconnects, then
                    // loadCarDevices reconnects.
                    clear(bleDeviceInfo.getMac());
                    loadCarDevices();
                }
            }
        });
    }

    /**
     * 关闭蓝牙
     */
    private void clearBLE() {
        Logger.d("清理蓝牙数据");
        // For each linked device: cancel queued requests, refresh its GATT cache, disconnect,
        // unsubscribe and unregister listeners. Entries stay in connectMaps, and later statuses
        // may remove them.
        Iterator<Map.Entry<Integer, BLEDeviceInfo>> iterator = connectMaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, BLEDeviceInfo> entry = iterator.next();
            BLEDeviceInfo bleDeviceInfo = entry.getValue();
            if (mBluetoothClient != null && bleDeviceInfo != null) {
                mBluetoothClient.clearRequest(bleDeviceInfo.getMac(), 0);
                mBluetoothClient.refreshCache(bleDeviceInfo.getMac());
                mBluetoothClient.disconnect(bleDeviceInfo.getMac());
                unNotify(bleDeviceInfo);
                unListener(bleDeviceInfo);
            }
        }
    }

    /**
     * 清除蓝牙
     */
    private void clear(String mac) {
        // Same first three steps as clearBLE for one MAC. The maps are left to the status listener
        // and isConnect checks.
        mBluetoothClient.clearRequest(mac, 0);
        mBluetoothClient.refreshCache(mac);
        mBluetoothClient.disconnect(mac);
    }

    private void clearData() {
        scanResult.clear();//清理新数据
        map.clear();
    }

    private void initListener() {
        if (mBluetoothClient != null) {
            mBluetoothClient.registerBluetoothStateListener(mBluetoothStateListener);
            mBluetoothClient.registerBluetoothBondListener(mBluetoothBondListener);
        }
    }

    /**
     * Passing null only removes the adapter-wide state and bond listeners. A record also removes
     * its MAC's connect status listener.
     */
    private void unListener(BLEDeviceInfo bleDeviceInfo) {
        if (mBluetoothClient != null) {
            mBluetoothClient.unregisterBluetoothStateListener(mBluetoothStateListener);
            mBluetoothClient.unregisterBluetoothBondListener(mBluetoothBondListener);
        }
        if (mBluetoothClient != null && bleDeviceInfo != null) {
            mBluetoothClient.unregisterConnectStatusListener(bleDeviceInfo.getMac(), mBleConnectStatusListener);
        }
    }

    //蓝牙状态监听
    private final BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            EventBus.getDefault().post(new BLEEvent(5, openOrClosed));
            if (isBind) {
                search();
            } else {
                if (openOrClosed) {
                    loadCarDevices();
                }
            }
        }
    };
    private final BluetoothBondListener mBluetoothBondListener = new BluetoothBondListener() {
        @Override
        public void onBondStateChanged(String mac, int bondState) {
            Logger.d("mac=" + mac + " bondState=" + bondState);
        }
    };

    private final BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // Status 32 goes to removeConnect and status 16 goes to addConnect. Both do nothing
            // while binding or for MACs not waiting.
            if (status == 32) {//断开
                removeConnect(mac);
            }
            if (status == 16) {//已连接
                addConnect(mac);
            }
        }
    };

    @Override
    public Boolean needStartWorkService() {
        return App.isCanStartWorkService;
    }

    @Override
    public void startWork() {
        // initBLE runs first so deviceInfos can be loaded when Bluetooth is already on before
        // initUDP sends heartbeats.
        initBLE();
        initUDP();
        GPSUtilHideUtil.init();
        mDisposable = Observable.interval(10, TimeUnit.SECONDS).subscribe(aLong -> {
            loadCarDevices();
            sendUdpHeart();
            sendUDPStatus();
        });
        udpDisposable = Observable.interval(3, TimeUnit.SECONDS).subscribe(aLong -> {
            udpUtil.receiveData();
        });
        // The tick count aLong sets naviCommandWrite's cadence: 20 ticks make 1 s and 40 ticks
        // make 2 s.
        perDisposable = Observable.interval(50, TimeUnit.MILLISECONDS).subscribe(aLong -> {
            naviCommandWrite(aLong);
        });
    }

    @Override
    public void stopWork() {
        // Only the three timers are stopped. Bluetooth links, subscriptions and UDP listeners stay
        // in place.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        if (udpDisposable != null && !udpDisposable.isDisposed()) {
            udpDisposable.dispose();
        }
        if (perDisposable != null && !perDisposable.isDisposed()) {
            perDisposable.dispose();
        }
    }

    @Override
    public Boolean isWorkRunning() {
        // Only the 10 s timer decides whether work counts as running.
        return mDisposable != null && !mDisposable.isDisposed();
    }

    @Override
    public IBinder onBindService(Intent intent, Void alwaysNull) {
        // The Handler has no callback or subclass, so messages sent to this Messenger are not
        // acted on.
        Messenger messenger = new Messenger(new Handler(Looper.myLooper()));//主线程中创建的Handler
        return messenger.getBinder();
    }

    @Override
    public void onServiceKilled() {
    }

    /**
     * 初始化高德导航
     */
    private void initAmapListener() {
        // onStartCommand calls this only while aMapNaviListener is null, so each listener is added
        // to AMapNavi once.
        if (aMapNavi == null) {
            aMapNavi = AMapNavi.getInstance(this);
        }
        initAMapNaviListener();
        initAimlessModeListener();
        aMapNavi.addAMapNaviListener(aMapNaviListener);
        aMapNavi.addAimlessModeListener(aimlessModeListener);
    }

    private void initAMapNaviListener() {
        aMapNaviListener = new AMapNaviListener() {
            @Override
            public void onInitNaviFailure() {

            }

            @Override
            public void onInitNaviSuccess() {
            }

            @Override
            public void onStartNavi(int i) {
            }

            @Override
            public void onTrafficStatusUpdate() {

            }

            @Override
            public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

            }

            @Override
            public void onGetNavigationText(int i, String s) {

            }

            @Override
            public void onGetNavigationText(String s) {

            }

            @Override
            public void onEndEmulatorNavi() {

            }

            @Override
            public void onArriveDestination() {

            }

            @Override
            public void onCalculateRouteSuccess(int[] ints) {

            }

            @Override
            public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {

            }

            @Override
            public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {

            }

            @Override
            public void onCalculateRouteFailure(int i) {

            }

            @Override
            public void onReCalculateRouteForYaw() {

            }

            @Override
            public void onReCalculateRouteForTrafficJam() {

            }

            @Override
            public void onArrivedWayPoint(int i) {

            }

            @Override
            public void onGpsOpenStatus(boolean b) {

            }

            /**
             * 逐步导航转向信息（AMapNaviInfo）
             */
            @Override
            public void onNaviInfoUpdate(NaviInfo naviInfo) {
                // A zero distance is ignored, so dis and typ keep their last values. Icon types
                // not listed keep 641. For example, icon 3 at 120 m sets dis 120 and typ 656, and
                // logs the right-turn text with 120.
                int dis = naviInfo.getCurStepRetainDistance();
                if (dis == 0) {
                    return;
                }
                int type = 641;//直行
                String str = "直行";
                switch (naviInfo.getIconType()) {
                    case 2:
                        type = 648;
                        str = "左转";
                        break;
                    case 3:
                        type = 656;
                        str = "右转";
                        break;
                    case 4:
                        type = 642;
                        str = "左前方";
                        break;
                    case 5:
                        type = 644;
                        str = "右前方";
                        break;
                    case 6:
                        type = 672;
                        str = "左后方";
                        break;
                    case 7:
                        type = 704;
                        str = "右后方";
                        break;
                    case 8:
                        type = 1672;
                        str = "左转掉头";
                        break;
                    case 19:
                        type = 2704;
                        str = "右转掉头";
                        break;
                }
                MainService.this.dis = dis;
                MainService.this.typ = type;
                Logger.d(Common.toString(naviInfo));
                Common.saveLog(dis + "米后，" + str);
            }

            @Override
            public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
                // Nearest distance: a zero so far is replaced by the next value, then only smaller
                // positive values win. For example, distances 300, 0, 150 give 150. The speed
                // limit uses only camera types 0, 8 and 9. Type 2 frames reach CC devices only,
                // and type 4 frames reach every linked device.
                int dis = 0;
                int limitSpeed = 0;
                for (AMapNaviCameraInfo cameraInfo : aMapNaviCameraInfos) {
                    //查找最小的距离
                    if (dis == 0) {
                        dis = cameraInfo.getCameraDistance();
                    } else {
                        if (cameraInfo.getCameraDistance() > 0 && dis > cameraInfo.getCameraDistance()) {
                            dis = cameraInfo.getCameraDistance();
                        }
                    }
                    //查找最小的限速
                    if (cameraInfo.getCameraType() == 0
                            || cameraInfo.getCameraType() == 8
                            || cameraInfo.getCameraType() == 9) {
                        if (limitSpeed == 0) {
                            limitSpeed = cameraInfo.getCameraSpeed();
                        } else {
                            if (cameraInfo.getCameraSpeed() > 0 && limitSpeed > cameraInfo.getCameraSpeed()) {
                                limitSpeed = cameraInfo.getCameraSpeed();
                            }
                        }
                    }
                    Logger.d(Common.toString(cameraInfo));
                }
                if (dis > 0) {
                    naviCommandSet(new CommandUtil.CommandBean(2, Tool.setEDogCommand(0, 0, dis)));
                }
                if (limitSpeed > 0) {
                    naviCommandSet(new CommandUtil.CommandBean(4, Tool.setNaviSpeedLimitCommand(0, limitSpeed)));
                }
            }

            @Override
            public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {
                // Packs the two interval cameras into an array and reduces them the same way as
                // updateCameraInfo.
                AMapNaviCameraInfo[] aMapNaviCameraInfos = new AMapNaviCameraInfo[]{aMapNaviCameraInfo, aMapNaviCameraInfo1};
                int dis = 0;
                int limitSpeed = 0;
                for (AMapNaviCameraInfo cameraInfo : aMapNaviCameraInfos) {
                    //查找最小的距离
                    if (dis == 0) {
                        dis = cameraInfo.getCameraDistance();
                    } else {
                        if (cameraInfo.getCameraDistance() > 0 && dis > cameraInfo.getCameraDistance()) {
                            dis = cameraInfo.getCameraDistance();
                        }
                    }
                    //查找最小的限速
                    if (cameraInfo.getCameraType() == 0
                            || cameraInfo.getCameraType() == 8
                            || cameraInfo.getCameraType() == 9) {
                        if (limitSpeed == 0) {
                            limitSpeed = cameraInfo.getCameraSpeed();
                        } else {
                            if (cameraInfo.getCameraSpeed() > 0 && limitSpeed > cameraInfo.getCameraSpeed()) {
                                limitSpeed = cameraInfo.getCameraSpeed();
                            }
                        }
                    }
                    Logger.d(Common.toString(cameraInfo));
                }
                if (dis > 0) {
                    naviCommandSet(new CommandUtil.CommandBean(2, Tool.setEDogCommand(0, 0, dis)));
                }
                if (limitSpeed > 0) {
                    naviCommandSet(new CommandUtil.CommandBean(4, Tool.setNaviSpeedLimitCommand(0, limitSpeed)));
                }
            }

            @Override
            public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

            }

            @Override
            public void showCross(AMapNaviCross aMapNaviCross) {

            }

            @Override
            public void hideCross() {

            }

            @Override
            public void showModeCross(AMapModelCross aMapModelCross) {

            }

            @Override
            public void hideModeCross() {

            }

            /**
             * 车道信息（AMapLaneInfo）
             */
            @Override
            public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {
                // The writer then sends lane frames from this data instead of the step-based lane
                // frame.
                hasRoad = true;
                MainService.this.aMapLaneInfo = aMapLaneInfo;
            }

            @Override
            public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

            }

            @Override
            public void hideLaneInfo() {
                hasRoad = false;
                aMapLaneInfo = null;
            }

            @Override
            public void notifyParallelRoad(int i) {

            }

            @Override
            public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

            }

            @Override
            public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

            }

            @Override
            public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

            }

            @Override
            public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

            }

            @Override
            public void onPlayRing(int i) {

            }

            @Override
            public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {

            }

            @Override
            public void onGpsSignalWeak(boolean b) {

            }
        };
    }

    private void initAimlessModeListener() {
        aimlessModeListener = new AimlessModeListener() {
            @Override
            public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {
                // Same reduction as the navigation cameras, but every facility counts toward the
                // speed limit, with no type filter. Distance frames are queued as type 3, which
                // goes to every linked device.
                if (aMapNaviTrafficFacilityInfos == null || aMapNaviTrafficFacilityInfos.length == 0) {
                    return;
                }
                int dis = 0;
                int limitSpeed = 0;
                for (AMapNaviTrafficFacilityInfo cameraInfo : aMapNaviTrafficFacilityInfos) {
                    //查找最小的距离
                    if (dis == 0) {
                        dis = cameraInfo.getDistance();
                    } else {
                        if (cameraInfo.getDistance() > 0 && dis > cameraInfo.getDistance()) {
                            dis = cameraInfo.getDistance();
                        }
                    }
                    //查找最小的限速
                    if (limitSpeed == 0) {
                        limitSpeed = cameraInfo.getLimitSpeed();
                    } else {
                        if (cameraInfo.getLimitSpeed() > 0 && limitSpeed > cameraInfo.getLimitSpeed()) {
                            limitSpeed = cameraInfo.getLimitSpeed();
                        }
                    }
                    Logger.d(Common.toString(cameraInfo));
                }
                if (dis > 0) {
                    naviCommandSet(new CommandUtil.CommandBean(3, Tool.setEDogCommand(0, 0, dis)));
                }
                if (limitSpeed > 0) {
                    naviCommandSet(new CommandUtil.CommandBean(4, Tool.setNaviSpeedLimitCommand(0, limitSpeed)));
                }

            }

            @Override
            public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {
                int dis = 0;
                int limitSpeed = 0;
                for (AMapNaviTrafficFacilityInfo cameraInfo : aMapNaviTrafficFacilityInfos) {
                    //查找最小的距离
                    if (dis == 0) {
                        dis = cameraInfo.getDistance();
                    } else {
                        if (cameraInfo.getDistance() > 0 && dis > cameraInfo.getDistance()) {
                            dis = cameraInfo.getDistance();
                        }
                    }
                    //查找最小的限速
                    if (limitSpeed == 0) {
                        limitSpeed = cameraInfo.getLimitSpeed();
                    } else {
                        if (cameraInfo.getLimitSpeed() > 0 && limitSpeed > cameraInfo.getLimitSpeed()) {
                            limitSpeed = cameraInfo.getLimitSpeed();
                        }
                    }
                    Logger.d(Common.toString(cameraInfo));
                }
                if (dis > 0) {
                    naviCommandSet(new CommandUtil.CommandBean(3, Tool.setEDogCommand(0, 0, dis)));
                }
                if (limitSpeed > 0) {
                    naviCommandSet(new CommandUtil.CommandBean(4, Tool.setNaviSpeedLimitCommand(0, limitSpeed)));
                }
            }

            @Override
            public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {
                Logger.d(Common.toString(aimLessModeStat));
            }

            @Override
            public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {
                Logger.d(Common.toString(aimLessModeCongestionInfo));
            }
        };
    }

    private void sendTimerUtil() {
        // A single timer with 3000 is created lazily and started again after each camera frame is
        // written.
        if (timerUtil == null) {
            timerUtil = new TimerUtil(3000);
        }
        timerUtil.startMyThread();
    }

    /**
     * 获取参数
     */
    private void getSetting(int sn) {
        // The settings request uses argument 1 for G9 and 2 for other models. It is queued as type
        // 8 with the serial, so only that device receives it. Serials not in deviceInfos queue
        // nothing.
        CarDeviceInfo carDeviceInfo = getCarDeviceInfo(sn);
        if (carDeviceInfo == null) {
            return;
        }
        if (carDeviceInfo.isG9()) {
            naviCommandSet(new CommandUtil.CommandBean(8, Tool.settingCommand(sn, 1), sn));
        } else if (carDeviceInfo.isNotG9()) {
            naviCommandSet(new CommandUtil.CommandBean(8, Tool.settingCommand(sn, 2), sn));
        }
    }

    /**
     * 设置时间
     */
    private void setTime(int sn) {
        naviCommandSet(new CommandUtil.CommandBean(8, Tool.setTimeCommand(sn), sn));
    }

    /**
     * 数据写入蓝牙，此处相当于一个轮询
     */
    private void naviCommandWrite(Long aLong) {
        // Every 40 ticks (2 s) a compass frame is queued: type 5 when idle, type 6 when a step is
        // active. Every 20 ticks (1 s) during a step, turn, distance and one lane frame follow.
        // Only one queued command is written per tick, so the queue drains at up to 20 commands
        // per second.
        if (dis == 0 && aLong % 40 == 0) {
            naviCommandSet(new CommandUtil.CommandBean(5,Tool.setCompassCommand(0, 1)));
        }
        if (dis > 0 && aLong % 40 == 0) {
            naviCommandSet(new CommandUtil.CommandBean(6,Tool.setCompassCommand(0, 2)));
        }
        if (dis > 0 && aLong % 20 == 0) {
            naviCommandSet(new CommandUtil.CommandBean(0,Tool.setNaviInfoCommand(0, typ, dis)));
            naviCommandSet(new CommandUtil.CommandBean(0,Tool.setNaviInfoDisCommand(0, dis)));
            if (!hasRoad) {
                naviCommandSet(new CommandUtil.CommandBean(7,Tool.setRoadCommandByStep(0, typ)));
            } else {
                naviCommandSet(new CommandUtil.CommandBean(1,Tool.setRoadCommand(0, aMapLaneInfo)));
            }
        }
        CommandUtil.CommandBean commandBean = CommandUtil.pollNaviCommand();
        if (commandBean == null) {
            return;
        }
        // Type 8 goes to its own serial through BLE or UDP. Every other type is offered to each
        // linked device and filtered by model and state.
        if (8 == commandBean.getType()) {
            writeData(commandBean.getCommand(), commandBean.getSn());
            return;
        }
        if (connectMaps.size() == 0) {
            return;
        }
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Integer, BLEDeviceInfo>> iterator = connectMaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, BLEDeviceInfo> entry = iterator.next();
            BLEDeviceInfo bleDeviceInfo = entry.getValue();
            // Linked serials missing from deviceInfos receive nothing.
            CarDeviceInfo carDeviceInfo = getCarDeviceInfo(bleDeviceInfo.getSn());
            if (carDeviceInfo == null) {
                continue;
            }
            switch (commandBean.getType()) {
                case 0:
                    if (dis > 0) {
                        if (carDeviceInfo.isCC()) {
                            writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                        } else if (carDeviceInfo.isG9Pro()) {
                            writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                        }
                    }
                    break;
                case 1://车道线仅限于导航状态下
                    if (carDeviceInfo.isNotG9() && dis > 0) {
                        writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                    }
                    break;
                case 2://导航模式电子眼
                    if (carDeviceInfo.isCC()) {
                        writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                        sendTimerUtil();
                    }
                    break;
                case 3://巡航模式电子眼
                    writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                    sendTimerUtil();
                    break;
                case 4:
                    writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                    break;
                case 5: {
                    // Compass frames when idle are sent only to devices whose cached setting has
                    // compass 2. Devices without a cached setting are skipped.
                    ReceiveInfo.Status.Setting setting = ACacheUtil.getSetting(bleDeviceInfo.getSn(), Utils.getApp());
                    if (setting == null) {
                        break;
                    }
                    if (setting.getCompass() == 2) {
                        writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                    }
                    break;
                }
                case 6:
                    if (dis > 0) {
                        writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                    }
                    break;
                case 7://按转向生成的车道线
                    // With no AMap lane data during a step, G9 Pro devices get the step-based lane
                    // frame and other non-G9 devices get an empty lane frame.
                    if (!hasRoad && carDeviceInfo.isNotG9()) {
                        if (dis > 0) {
                            if (carDeviceInfo.isG9Pro()) {
                                writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                            } else {
                                writeData(bleDeviceInfo, Tool.setRoadCommand(0, null), 7);
                            }
                        }
                    }
                    break;
                case 9:
                    writeData(bleDeviceInfo, commandBean.getCommand(), commandBean.getType());
                    break;
            }
        }
    }

    /**
     * 数据入池
     */
    private void naviCommandSet(CommandUtil.CommandBean bean) {
        // Adds to CommandUtil's shared pool. naviCommandWrite takes one entry per 50 ms tick.
        CommandUtil.putNaviCommand(bean);
    }

    /**
     * Returns the first entry whose device info serial matches, or null when deviceInfos is empty
     * or has no match.
     */
    private CarDeviceInfo getCarDeviceInfo(int sn) {
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            return null;
        }
        for (CarDeviceInfo carDeviceInfo : deviceInfos) {
            if (carDeviceInfo.getDeviceInfo() == null) {
                continue;
            }
            if (sn == carDeviceInfo.getDeviceInfo().getSn()) {
                return carDeviceInfo;
            }
        }
        return null;
    }

    /**
     * Writes without waiting for a reply. A non-zero result is logged, drops the link, and starts
     * a reload to reconnect.
     */
    private void writeData(BLEDeviceInfo bleDeviceInfo, byte[] data, int type) {
        Logger.d("开始写入数据：" + Common.bytesToHexString(data));
        mBluetoothClient.writeNoRsp(bleDeviceInfo.getMac(), bleDeviceInfo.getServiceUUID(), bleDeviceInfo.getWriteCharacterUUID(), data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    Logger.d("writeData成功：" + Common.bytesToHexString(data));
                    Common.saveLog("蓝牙数据写入成功：" + Common.bytesToHexString(data));
                } else {
                    Common.saveLog("蓝牙数据写入失败：" + Common.bytesToHexString(data));
                    Logger.d("bluetooth---code：" + code);
                    clear(bleDeviceInfo.getMac());
                    loadCarDevices();
                }
            }
        });
    }
}
