package com.ixberen.hud.deviceparse;

import android.location.Location;

import com.amap.api.navi.model.AMapLaneInfo;

import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * The HUD protocol. One frame format both ways (multi-byte numbers big-endian):
 * <pre>
 * 0xAA 0x55 | model(1) | sn(4) | type(1) | sub(1) | len(2) | payload(len) | xor(1)
 * </pre>
 * model: 1 G9, 2 CC, 3 G9Pro (0 in frames the phone builds); sn 0 = every device; xor = XOR of
 * all previous bytes. A frame is exactly 12 + len bytes.
 * <p>Phone to device:
 * <ul>
 * <li>type 8, settings (requests, the device answers with type 1 or 6):
 * sub 0x01 read all settings, payload [1 G9 | 2 CC/G9Pro] -> a type 6 frame;
 * sub 0x02 set time, payload year(2) month day hour minute second, no reply;
 * sub 0x13 speed priority, empty payload = read, [value] = set -> type 1 status 0x13;
 * sub 0x31 OBD parameter, [id] = read, [id, value(2)] = set; id 1 displacement (0.1 L),
 * 2 gasoline density (0.001), 3 speed offset (signed) -> type 1 status 0x31;
 * sub 0x20 OBD box, [1, scan] or [2, models(2)] -> type 1 status 0x20;
 * sub 0x40 phone position, lat(4) lng(4) (1e-6 degree, signed) speed(2, km/h), no reply.</li>
 * <li>type 5, navigation (no reply): sub 1 turn [turn code(2), distance(4, m)]; sub 2 distance
 * [distance(4)]; sub 3 lanes [n, n background lane codes, n recommended lane codes] (n 0 clears);
 * sub 5 compass [value]; sub 6 camera [camera type, distance(4)] (distance 0 clears);
 * sub 7 speed limit [km/h(2)].</li>
 * <li>UDP relay: type 3 heartbeat (empty payload) / type 4 command (payload = the whole device
 * frame), sn = the target device.</li>
 * </ul>
 * Device to phone:
 * <ul>
 * <li>type 1 status reply: sub 0x13 [priority]; sub 0x20 [scan, models(2)]; sub 0x31
 * [speed offset(2, signed), displacement(2, 0.1 L), gasoline density(2, 0.001)].</li>
 * <li>type 2 report: [dataValid, speed(2, km/h), rpm(2), coolant temperature(2, signed, C),
 * voltage(2, 0.1 V), fuel consumption(2, 0.1 L/h)].</li>
 * <li>type 6 settings: [priority, compass, models(2), scan, dataValid, speed offset(2),
 * displacement(2), gasoline density(2)].</li>
 * <li>type 17 GNSS: [active, lat(4), lng(4)].</li>
 * </ul>
 * models: a 16-bit mask; character i of the '0'/'1' string is bit 15 - i.
 */
public class Tool {
    public static final int MODEL_G9 = 1, MODEL_CC = 2, MODEL_G9PRO = 3;

    /** One frame of the format above; also usable to build a device's reply. */
    public static byte[] frame(int model, int sn, int type, int sub, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
        b.put((byte) 0xAA).put((byte) 0x55).put((byte) model).putInt(sn).put((byte) type).put((byte) sub)
                .putShort((short) payload.length).put(payload);
        byte x = 0;
        for (int i = 0; i < b.position(); i++) x ^= b.get(i);
        return b.put(x).array();
    }

    private static byte[] cmd(int sn, int type, int sub, ByteBuffer p) {
        byte[] payload = new byte[p.position()];
        p.rewind();
        p.get(payload);
        return frame(0, sn, type, sub, payload);
    }

    private static ByteBuffer buf() {
        return ByteBuffer.allocate(64);
    }

    public static byte[] settingCommand(int sn, int which) {
        return cmd(sn, 8, 0x01, buf().put((byte) which));
    }

    public static byte[] setTimeCommand(int sn) {
        Calendar c = Calendar.getInstance();
        return cmd(sn, 8, 0x02, buf().putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) c.get(Calendar.HOUR_OF_DAY))
                .put((byte) c.get(Calendar.MINUTE)).put((byte) c.get(Calendar.SECOND)));
    }

    public static byte[] getPriorityCommand(int sn) {
        return cmd(sn, 8, 0x13, buf());
    }

    public static byte[] setPriorityCommand(int sn, int priority) {
        return cmd(sn, 8, 0x13, buf().put((byte) priority));
    }

    private static byte[] obd(int sn, int id, Integer value) {
        ByteBuffer p = buf().put((byte) id);
        if (value != null) p.putShort(value.shortValue());
        return cmd(sn, 8, 0x31, p);
    }

    public static byte[] getDisplacementCommand(int sn) {
        return obd(sn, 1, null);
    }

    public static byte[] setDisplacementCommand(int sn, float displacement) {
        return obd(sn, 1, Math.round(displacement * 10));
    }

    public static byte[] getGasolineDensityCommand(int sn) {
        return obd(sn, 2, null);
    }

    public static byte[] setGasolineDensityCommand(int sn, float density) {
        return obd(sn, 2, Math.round(density * 1000));
    }

    public static byte[] getSubSpeedOffsetCommand(int sn) {
        return obd(sn, 3, null);
    }

    public static byte[] setSubSpeedOffsetCommand(int sn, int offset) {
        return obd(sn, 3, offset);
    }

    public static byte[] setSubScanCommand(int sn, int scan) {
        return cmd(sn, 8, 0x20, buf().put((byte) 1).put((byte) scan));
    }

    public static byte[] setModelsCommand(int sn, String models) {
        int m = 0;
        for (int i = 0; i < 16 && i < models.length(); i++) {
            if (models.charAt(i) == '1') m |= 1 << (15 - i);
        }
        return cmd(sn, 8, 0x20, buf().put((byte) 2).putShort((short) m));
    }

    /** The phone's position for the device (GPSUtilHideUtil). */
    public static byte[] setGpsCommand(int sn, Location l) {
        return cmd(sn, 8, 0x40, buf().putInt((int) Math.round(l.getLatitude() * 1e6))
                .putInt((int) Math.round(l.getLongitude() * 1e6)).putShort((short) Math.round(l.getSpeed() * 3.6f)));
    }

    public static byte[] setNaviInfoCommand(int sn, int type, int dis) {
        return cmd(sn, 5, 1, buf().putShort((short) type).putInt(dis));
    }

    public static byte[] setNaviInfoDisCommand(int sn, int dis) {
        return cmd(sn, 5, 2, buf().putInt(dis));
    }

    /** Lanes; null gives no lanes (clears them). */
    public static byte[] setRoadCommand(int sn, AMapLaneInfo info) {
        byte[] back = info == null || info.getBackgroundLane() == null ? new byte[0] : info.getBackgroundLane();
        byte[] front = new byte[back.length];
        if (info != null && info.getFrontLane() != null) {
            System.arraycopy(info.getFrontLane(), 0, front, 0, Math.min(front.length, info.getFrontLane().length));
        }
        return road(sn, back, front);
    }

    private static byte[] road(int sn, byte[] back, byte[] front) {
        ByteBuffer p = ByteBuffer.allocate(1 + back.length * 2).put((byte) back.length).put(back).put(front);
        return cmd(sn, 5, 3, p);
    }

    /**
     * One lane made from the turn code, in setRoadCommand's lane codes: 641 ahead -> 0,
     * 648/642/672 left -> 1, 656/644/704 right -> 3, 1672 left U-turn -> 5, 2704 right U-turn -> 8.
     */
    public static byte[] setRoadCommandByStep(int sn, int type) {
        byte lane;
        switch (type) {
            case 648: case 642: case 672: lane = 1; break;
            case 656: case 644: case 704: lane = 3; break;
            case 1672: lane = 5; break;
            case 2704: lane = 8; break;
            default: lane = 0;
        }
        return road(sn, new byte[]{lane}, new byte[]{lane});
    }

    public static byte[] setCompassCommand(int sn, int compass) {
        return cmd(sn, 5, 5, buf().put((byte) compass));
    }

    public static byte[] setEDogCommand(int sn, int type, int dis) {
        return cmd(sn, 5, 6, buf().put((byte) type).putInt(dis));
    }

    public static byte[] setNaviSpeedLimitCommand(int sn, int limit) {
        return cmd(sn, 5, 7, buf().putShort((short) limit));
    }

    /** Wraps a device frame for the UDP relay: purpose 3 heartbeat (empty), 4 command. */
    public static byte[] bleCommandToUdp(byte[] bytes, int sn, int purpose) {
        return frame(0, sn, purpose, 0, bytes);
    }
}
