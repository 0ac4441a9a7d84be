/*
 * Runs MainService under Robolectric against shadow Bluetooth devices set up as HUDs, then checks
 * what the service caches, which BLEEvents it posts on EventBus and which bytes it writes to each
 * HUD or sends to a UDP relay. On connection, hud() adds the HUD's GATT service and records the
 * BluetoothGatt, and send() feeds notifications into that gatt's callback. pump() runs the main
 * looper one task at a time and logs new writes per device. until() alternates short sleeps with
 * pump() so the service's other threads can progress. setUp resets static queues and singletons
 * that outlive a test.
 */
package com.ixberen.hud.service;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.NaviInfo;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.inuker.bluetooth.library.utils.BluetoothUtils;
import com.ixberen.hud.App;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.BLEDeviceInfo;
import com.ixberen.hud.deviceparse.ReceiveInfo;
import com.ixberen.hud.deviceparse.Tool;
import com.ixberen.hud.event.BLEEvent;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.CommandUtil;
import com.ixberen.hud.util.Common;

import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * GATT service of each HUD; READ is its notify characteristic, the one send() delivers frames
     * through.
     */
    private static final UUID SVC = UUID.fromString("3ccc0000-9a2f-4043-afbb-0534acdd1b23");
    private static final UUID READ = UUID.fromString("3ccc0002-9a2f-4043-afbb-0534acdd1b23");
    /**
     * Prefix only: hud(n) appends n, so device 1 is AA:BB:CC:DD:EE:01 and n must be one digit to
     * give a valid address.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:0";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because EventBus calls on() on the posting thread, which may be a service
     * thread or the poster thread while the test thread reads the list.
     */
    private final List<BLEEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Filled by the connection interceptor in hud(), so a key appears only once the service has
     * connected that device.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Hex strings of every write pump() saw, per device and in order; cleared between phases so
     * got() sees only newer writes.
     */
    private final Map<String, List<String>> written = new HashMap<>();
    /**
     * Last written array seen per device, compared by reference in pump().
     */
    private final Map<String, byte[]> last = new HashMap<>();
    private BluetoothAdapter adapter;
    private ServiceController<MainService> service;
    private DatagramSocket relay;

    @Before
    public void setUp() {
        Utils.init(app);
        App.isCanStartWorkService = true;
        while (CommandUtil.pollNaviCommand() != null) ;
        // Static set of connected devices, cleared for the same reason.
        BluetoothUtils.CONNECTED.clear();
        // Drops the AMapNavi instance so naviRelayRoutesByModel sees only the listener this test's
        // service registers.
        AMapNavi.destroy();
        EventBus.getDefault().register(this);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (service != null) service.destroy();
        if (relay != null) relay.close();
    }

    @Subscribe
    public void on(BLEEvent e) {
        events.add(e);
    }

    private long count(int type) {
        return events.stream().filter(e -> e.getType() == type).count();
    }

    /**
     * Throws NoSuchElementException when no event of that type exists, so call it only after
     * until() has seen one.
     */
    private BLEEvent ev(int type) {
        return events.stream().filter(e -> e.getType() == type).findFirst().get();
    }

    private static String h(byte[] b) {
        return Common.bytesToHexString(b);
    }

    /**
     * Registers a HUD named uTour-n; with scan it also appears in LE scan results at -50 dBm,
     * otherwise only a cached record can reach it.
     */
    private void hud(int n, boolean scan) {
        String mac = MAC + n;
        BluetoothDevice dev = adapter.getRemoteDevice(mac);
        shadowOf(dev).setName("uTour-" + n);
        if (scan) shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(dev, null, -50, 0L));
        written.put(mac, new CopyOnWriteArrayList<>());
        // Runs when the service connects: builds the service with a write-without-response
        // characteristic and the notify characteristic, lets notifications through and reports the
        // connection.
        shadowOf(dev).setGattConnectionInterceptor(g -> {
            BluetoothGattService s = new BluetoothGattService(SVC, 0);
            BluetoothGattCharacteristic r = new BluetoothGattCharacteristic(READ, PROPERTY_NOTIFY, 0);
            // 00002902 is the standard Client Characteristic Configuration descriptor, which a
            // central writes to turn notifications on.
            r.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("3ccc0001-9a2f-4043-afbb-0534acdd1b23"), PROPERTY_WRITE_NO_RESPONSE, 0));
            s.addCharacteristic(r);
            shadowOf(g).addDiscoverableService(s);
            shadowOf(g).allowCharacteristicNotification(r);
            shadowOf(g).notifyConnection(mac);
            gatts.put(mac, g);
        });
    }

    /** A HUD whose BLE record is cached, so the service connects it without a scan. */
    private void stored(int n) {
        hud(n, false);
        BLEDeviceInfo b = new BLEDeviceInfo();
        // sn is 100000 + n, so device 1 is 100001, matching the car lists the tests pass to
        // start().
        b.setSn(100000 + n);
        b.setMac(MAC + n);
        ACacheUtil.saveBLEDeviceInfo(b, "" + (100000 + n), app);
    }

    private void cars(String cars) {
        ACacheUtil.setCarDeviceInfoList(app, new Gson().fromJson(cars, new TypeToken<List<com.ixberen.hud.bean.CarDeviceInfo>>() {}.getType()));
    }

    private void start(String cars) {
        cars(cars);
        // Flags 0 and start id 1; naviRelayRoutesByModel later sends a second start with id 2 to
        // the same controller.
        service = Robolectric.buildService(MainService.class, new Intent(app, MainService.class)).create().startCommand(0, 1);
    }

    /**
     * Writes are checked after every single task, not once at the end, because
     * getLatestWrittenBytes keeps only the newest write and an earlier one from the same round
     * would be lost.
     */
    private void pump() {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        while (!l.isIdle()) {
            l.runOneTask();
            gatts.forEach((mac, g) -> {
                byte[] b = shadowOf(g).getLatestWrittenBytes();
                // put returns the previous array, so a new array object counts as a new write even
                // with the same bytes, while the same object seen again is not logged twice.
                if (b != null && b != last.put(mac, b)) written.get(mac).add(h(b));
            });
        }
    }

    /**
     * Polls up to 600 times with 10 ms sleeps, at least 6 s, pumping each time so main-looper work
     * posted by service threads runs; the final assert fails the test if the condition never held.
     */
    private void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Delivers the frame as a notification from the HUD's READ characteristic into the service's
     * gatt callback, then pumps so main-looper follow-ups run.
     */
    private void send(int n, byte[] frame) {
        BluetoothGatt g = gatts.get(MAC + n);
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, g.getService(SVC).getCharacteristic(READ), frame);
        pump();
    }

    /**
     * True only when the hex of every command appears among device n's logged writes; order and
     * extra writes are ignored.
     */
    private boolean got(int n, byte[]... cmds) {
        for (byte[] c : cmds) if (!written.get(MAC + n).contains(h(c))) return false;
        return true;
    }

    // Scan, connect, subscribe; settings cached and merged; events 8; type 17 throttle; binding mode
    @Test
    public void scansConnectsParsesAndBinds() throws Exception {
        int sn = 100001;
        hud(1, true);
        start("[{deviceInfo:{sn:100001,model:2}}]");
        pump();
        // Advances the main looper clock by 10 s so delayed scan and connect steps run without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        until(() -> gatts.containsKey(MAC + 1));
        // Settings frame: priority 27, compass 2, zero models and sub-device values, displacement
        // 15 and density 0x02D0; these read back as 1.5 and 0.72 in the last assert.
        byte[] six = Tool.frame(2, sn, 6, 0, new byte[]{27, 2, 0, 0, 0, 0, 0, 0, 0, 15, 2, (byte) 0xD0});
        // Resent until a setting is cached, so the test does not depend on how soon after
        // connecting the service starts handling notifications.
        until(() -> {
            send(1, six);
            return ACacheUtil.getSetting(sn, app) != null;
        });
        assertEquals(SVC, ACacheUtil.getBLEDeviceInfo("" + sn, app).getServiceUUID());
        assertEquals(27, ACacheUtil.getSetting(sn, app).getPriority());
        // Each answer changes part of the setting: 0x13 priority 30, 0x20 the mask 0xFF 0xC0 (ten
        // ones, six zeros), 0x31 the sub-device values 50, 20 to 2.0 and 0x02E1 = 737 to 0.737;
        // the JSON below shows them merged with compass 2.
        send(1, Tool.frame(2, sn, 1, 0x13, new byte[]{30}));
        send(1, Tool.frame(2, sn, 1, 0x20, new byte[]{1, (byte) 0xFF, (byte) 0xC0}));
        send(1, Tool.frame(2, sn, 1, 0x31, new byte[]{0, 50, 0, 20, 2, (byte) 0xE1}));
        send(1, Tool.frame(2, sn, 2, 0, new byte[]{1, 0, 60, 7, (byte) 0xD0, 0, 90, 0, 125, 0, 80}));
        // Four events for the four frames above; the count only matches if the type 6 frames sent
        // earlier post no type 8 event.
        until(() -> count(8) == 4);
        assertEquals("{\"priority\":30,\"compass\":2,\"models\":\"1111111111000000\",\"subDeviceSetting\":{\"scan\":1,"
                + "\"dataValid\":1,\"speedOffset1\":50,\"displacement\":2.0,\"gasolineDensity\":0.737}}",
                new Gson().toJson(ACacheUtil.getSetting(sn, app)));
        // Each round sends the older type 6 frame (priority 27), then a 0x13 answer with priority
        // i; the cache must end on i, and the inner loop waits up to 2 s (400 × 5 ms) since the
        // cache may be written after send() returns.
        for (int i = 40; i < 80; i++) {
            send(1, six);
            send(1, Tool.frame(2, sn, 1, 0x13, new byte[]{(byte) i}));
            for (int j = 0; j < 400 && ACacheUtil.getSetting(sn, app).getPriority() != i; j++) Thread.sleep(5);
            assertEquals(i, ACacheUtil.getSetting(sn, app).getPriority());
        }
        // 40 more events, one per 0x13 answer.
        until(() -> count(8) == 44);
        events.clear();
        // The same GNSS frame twice in a row must give one event 8; the 300 ms wait and pump show
        // the second was not just late.
        byte[] gnss = Tool.frame(2, sn, 17, 0, new byte[9]);
        send(1, gnss);
        send(1, gnss);
        until(() -> count(8) == 1);
        Thread.sleep(300);
        pump();
        assertEquals(1, count(8));
        assertEquals(17, ev(8).getReceiveInfo().getType());
        // Bind request with status 2, posted from another thread and joined so it is delivered
        // before the next frame.
        BLEEvent bind = new BLEEvent(18);
        bind.setBind_status(2);
        Thread poster = new Thread(() -> EventBus.getDefault().post(bind));
        poster.start();
        poster.join();
        send(1, Tool.frame(2, sn, 1, 0x13, new byte[]{99}));
        // In binding mode the 0x13 answer gives event 19 with the device's sn, its mac and model 2
        // from the car list.
        until(() -> count(19) == 1);
        BLEEvent e = ev(19);
        assertEquals(sn, e.getSn());
        assertEquals(MAC + 1, e.getMac());
        assertEquals(2, e.getModel());
        Thread.sleep(300);
        // Priority is still 79, the last loop value, so the 99 answer was not cached, and count(8)
        // stays 1; the zero models, 1.5 and 0.72 come from the type 6 frames resent in the loop,
        // which replaced the merged values.
        assertEquals("{\"priority\":79,\"compass\":2,\"models\":\"0000000000000000\",\"subDeviceSetting\":{\"scan\":0,"
                + "\"dataValid\":0,\"speedOffset1\":0,\"displacement\":1.5,\"gasolineDensity\":0.72}}", new Gson().toJson(ACacheUtil.getSetting(sn, app)));
        assertEquals(1, count(8));
    }

    // A reconnect pass that meets a linked device goes on to the stored devices after it
    @Test
    public void reconnectPassGoesPastLinkedDevice() throws Exception {
        // Both HUDs are cached, but only 100001 is a car at first, so the first pass links only
        // device 1.
        for (int n = 1; n <= 2; n++) stored(n);
        start("[{deviceInfo:{sn:100001,model:2}}]");
        until(() -> events.stream().anyMatch(e -> e.getType() == 6 && e.isStatus() && e.getSn() == 100001));
        // Device 2 becomes a car only now, so only the pass started by event 12 can reach it.
        cars("[{deviceInfo:{sn:100001,model:2}},{deviceInfo:{sn:100002,model:2}}]");
        EventBus.getDefault().post(new BLEEvent(12));
        until(() -> gatts.containsKey(MAC + 2));
    }

    // Heartbeats to the relay, G9 frame -> event 15 + cache, non-G9 dropped, GNSS JSON -> 13, type 8 over UDP
    @Test
    public void udpRelay() throws Exception {
        // The relay listens on loopback at the port from R.string.udp_relay_port.
        relay = new DatagramSocket(Integer.parseInt(app.getString(R.string.udp_relay_port)), InetAddress.getLoopbackAddress());
        List<String> in = new CopyOnWriteArrayList<>();
        SocketAddress[] from = new SocketAddress[1];
        // Logs every datagram as hex and keeps the sender's address so replies reach the service's
        // socket; only the first getLength() bytes of the reused buffer belong to a packet, and
        // the loop ends when tearDown closes the socket and receive throws.
        new Thread(() -> {
            byte[] b = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    relay.receive(p);
                    from[0] = p.getSocketAddress();
                    in.add(h(Arrays.copyOf(b, p.getLength())));
                }
            } catch (Exception ignored) {
            }
        }).start();
        start("[{deviceInfo:{sn:100001,model:1}},{deviceInfo:{sn:100002,model:2}}]");
        // Waits for one heartbeat per car: an empty body wrapped for its sn with 3.
        until(() -> in.contains(h(Tool.bleCommandToUdp(new byte[0], 100001, 3))) && in.contains(h(Tool.bleCommandToUdp(new byte[0], 100002, 3))));
        // A G9 frame for 100001 (first frame argument 1, which ParseUtilTest shows gives isNotG9
        // false), a non-G9 frame for 100002 and a GNSS JSON object for 100001.
        for (byte[] b : new byte[][]{Tool.frame(1, 100001, 1, 0x13, new byte[]{30}), Tool.frame(2, 100002, 1, 0x13, new byte[]{30}),
                "{\"SN\":100001,\"active\":1}".getBytes()}) {
            relay.send(new DatagramPacket(b, b.length, from[0]));
        }
        // One event 15 for the G9 frame and one event 13 for the JSON; the non-G9 frame leaves no
        // cached setting.
        until(() -> count(15) == 1 && count(13) == 1);
        assertEquals(30, ACacheUtil.getSetting(100001, app).getPriority());
        assertNull(ACacheUtil.getSetting(100002, app));
        BLEEvent g = ev(13);
        assertEquals(100001, g.getSn());
        assertEquals(100001, g.getGnss().getsn());
        // The model 2 car's command is queued first, yet only the model 1 car's command, wrapped
        // with 4, reaches the relay.
        CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8, Tool.getPriorityCommand(100002), 100002));
        CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8, Tool.getPriorityCommand(100001), 100001));
        until(() -> in.contains(h(Tool.bleCommandToUdp(Tool.getPriorityCommand(100001), 100001, 4))));
        assertFalse(in.contains(h(Tool.bleCommandToUdp(Tool.getPriorityCommand(100002), 100002, 4))));
    }

    // AMap callbacks and navi start/end become commands; the poll routes each type by model
    @Test
    public void naviRelayRoutesByModel() throws Exception {
        // Cached compass is 2 on 100001, 1 on 100002 and absent on 100003; the models below are 2,
        // 3 and 1.
        for (int n = 1; n <= 3; n++) stored(n);
        ACacheUtil.saveSetting(new Gson().fromJson("{compass:2}", ReceiveInfo.Status.Setting.class), 100001, app);
        ACacheUtil.saveSetting(new Gson().fromJson("{compass:1}", ReceiveInfo.Status.Setting.class), 100002, app);
        start("[{deviceInfo:{sn:100001,model:2}},{deviceInfo:{sn:100002,model:3}},{deviceInfo:{sn:100003,model:1}}]");
        service.startCommand(0, 2);
        // Waits for connect events from three distinct sns, then clears writes so only routing
        // results are checked.
        until(() -> events.stream().filter(e -> e.getType() == 6 && e.isStatus()).map(BLEEvent::getSn).distinct().count() == 3);
        written.values().forEach(List::clear);
        byte[] dis = Tool.setNaviInfoDisCommand(0, 777), lane = Tool.setRoadCommand(0, new AMapLaneInfo(new byte[]{1, 0}, new byte[]{1, 0}));
        // Distance and lane commands queued before navigation starts.
        CommandUtil.putNaviCommand(new CommandUtil.CommandBean(0, dis));
        CommandUtil.putNaviCommand(new CommandUtil.CommandBean(1, lane));
        byte[] c1 = Tool.setCompassCommand(0, 1);
        // Only device 1, cached with compass 2, must get compass 1, and no device may get the
        // queued commands.
        until(() -> got(1, c1));
        for (int n = 1; n <= 3; n++) assertFalse(got(n, dis) || got(n, lane) || n > 1 && got(n, c1));
        // What every HUD must get when navigation starts: empty road, compass 2, navi info (641,
        // 0) and distance 0.
        byte[][] start = {Tool.setRoadCommand(0, null), Tool.setCompassCommand(0, 2), Tool.setNaviInfoCommand(0, 641, 0), Tool.setNaviInfoDisCommand(0, 0)};
        EventBus.getDefault().post(new BLEEvent(16));
        until(() -> got(1, start) && got(2, start) && got(3, start));
        written.values().forEach(List::clear);
        // The service registers one AMap listener; the test calls it directly to drive navigation.
        assertEquals(1, AMapNavi.getInstance(app).naviListeners.size());
        AMapNaviListener l = AMapNavi.getInstance(app).naviListeners.get(0);
        l.onNaviInfoUpdate(new NaviInfo(2, 300));
        byte[] info = Tool.setNaviInfoCommand(0, 648, 300), d300 = Tool.setNaviInfoDisCommand(0, 300), step = Tool.setRoadCommandByStep(0, 648);
        // NaviInfo(2, 300) gives info (648, 300) and distance 300 to models 2 and 3; model 2 also
        // gets the empty road again, model 3 the step road command, model 1 nothing.
        until(() -> got(1, info, d300, start[0]) && got(2, info, d300, step));
        assertFalse(got(1, step) || got(2, start[0]) || got(3, info) || got(3, d300) || got(3, step) || got(3, start[0]));
        written.values().forEach(List::clear);
        // The expected limit 60 and eDog distance 200 both come from the third camera (9, 200,
        // 60), not the first; the limit goes to all three models, eDog only to model 2.
        l.updateCameraInfo(new AMapNaviCameraInfo[]{new AMapNaviCameraInfo(0, 500, 80), new AMapNaviCameraInfo(1, 0, 30), new AMapNaviCameraInfo(9, 200, 60)});
        byte[] limit = Tool.setNaviSpeedLimitCommand(0, 60), eDog = Tool.setEDogCommand(0, 0, 200);
        until(() -> got(1, eDog, limit) && got(2, limit) && got(3, limit));
        assertFalse(got(2, eDog) || got(3, eDog));
        // Lane info goes to models 2 and 3, not model 1.
        l.showLaneInfo(new AMapLaneInfo(new byte[]{1, 0}, new byte[]{1, 0}));
        until(() -> got(1, lane) && got(2, lane));
        assertFalse(got(3, lane));
        // Event 17 ends navigation; device 3, model 1 and silent since the last clear, then gets
        // the empty road, compass 1, info (641, 0) and distance 0.
        EventBus.getDefault().post(new BLEEvent(17));
        until(() -> got(3, start[0], c1, Tool.setNaviInfoCommand(0, 641, 0), start[3]));
    }
}
