/*
 * Turns raw bytes from a device into a ReceiveInfo. The frame's header, declared length and
 * trailing XOR are checked before any field is read. The payload is then decoded by frame type
 * into one of status, report, setting or gnss. A failed check, an unknown type or sub, or a
 * payload too short for its type gives null instead of an exception.
 */
package com.ixberen.hud.deviceparse;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Checks and parses a device frame (format in {@link Tool}).
 */
public class ParseUtil {

    /** The parsed frame, or null when the bytes are not a valid device frame of a known type. */
    public static ReceiveInfo receive(byte[] b) {
        // Twelve bytes is the smallest frame: header, model, sn, type, sub, length and checksum
        // around an empty payload.
        if (b == null || b.length < 12 || b[0] != (byte) 0xAA || b[1] != 0x55) {
            return null;
        }
        ByteBuffer p = ByteBuffer.wrap(b);
        // Masked so that a length of 0x8000 or more stays positive. For example, the bytes 0x00
        // 0x05 give len 5, so the frame must be 17 bytes.
        int len = p.getShort(9) & 0xFFFF;
        if (b.length != 12 + len) {
            return null;
        }
        byte x = 0;
        for (int i = 0; i < b.length - 1; i++) x ^= b[i];
        if (x != b[b.length - 1]) {
            return null;
        }
        ReceiveInfo r = new ReceiveInfo();
        r.header.model = b[2] & 0xFF;
        r.header.sn = p.getInt(3);
        r.type = b[7] & 0xFF;
        int sub = b[8] & 0xFF;
        // Bounding the buffer to the payload makes a short payload raise BufferUnderflowException
        // instead of reading the checksum byte as data.
        p.position(11);
        p.limit(11 + len);
        try {
            switch (r.type) {
                case 1: {
                    ReceiveInfo.Status s = new ReceiveInfo.Status();
                    s.type = sub;
                    ReceiveInfo.Status.SubDeviceSetting d = s.setting.getSubDeviceSetting();
                    if (sub == 0x13) {
                        s.setting.setPriority(p.get() & 0xFF);
                    } else if (sub == 0x20) {
                        d.setScan(p.get() & 0xFF);
                        s.setting.setModels(models(p.getShort()));
                    } else if (sub == 0x31) {
                        obd(p, d);
                    } else {
                        // Any other sub of a status reply is treated like an unknown type.
                        return null;
                    }
                    r.status = s;
                    break;
                }
                case 2: {
                    ReceiveInfo.Report o = new ReceiveInfo.Report();
                    o.dataValid = p.get() & 0xFF;
                    o.speed = p.getShort() & 0xFFFF;
                    o.rpm = p.getShort() & 0xFFFF;
                    // Read without a mask, so it stays signed: 0xFFF6 gives -10 C.
                    o.coolantTemp = p.getShort();
                    // For example, 0x0078 gives 12.0 V.
                    o.voltage = (p.getShort() & 0xFFFF) / 10f;
                    o.fuelConsumption = (p.getShort() & 0xFFFF) / 10f;
                    r.report = o;
                    break;
                }
                case 6: {
                    ReceiveInfo.Status.Setting s = new ReceiveInfo.Status.Setting();
                    s.setPriority(p.get() & 0xFF);
                    s.setCompass(p.get() & 0xFF);
                    s.setModels(models(p.getShort()));
                    ReceiveInfo.Status.SubDeviceSetting d = s.getSubDeviceSetting();
                    d.setScan(p.get() & 0xFF);
                    d.setDataValid(p.get() & 0xFF);
                    obd(p, d);
                    r.setting = s;
                    break;
                }
                case 17: {
                    ReceiveInfo.GNSS g = new ReceiveInfo.GNSS();
                    // Both SN and sn get the header serial, so either getter works for a
                    // frame-based GNSS.
                    g.SN = r.header.sn;
                    g.sn = r.header.sn;
                    g.active = p.get() & 0xFF;
                    r.gnss = g;
                    break;
                }
                default:
                    return null;
            }
        } catch (BufferUnderflowException e) {
            return null;
        }
        return r;
    }

    /** Speed offset (signed), displacement in 0.1 L, gasoline density in 0.001. */
    private static void obd(ByteBuffer p, ReceiveInfo.Status.SubDeviceSetting d) {
        // Signed, so 0xFFFE is an offset of -2. A displacement of 0x000F gives 1.5 L, and a
        // density of 0x02E4 gives 0.74.
        d.setSpeedOffset1(p.getShort());
        d.setDisplacement((p.getShort() & 0xFFFF) / 10f);
        d.setGasolineDensity((p.getShort() & 0xFFFF) / 1000f);
    }

    /**
     * Bit 15 comes first, so 0x8001 gives "1000000000000001". The result always has 16 characters,
     * like Setting's default.
     */
    private static String models(short m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 15; i >= 0; i--) sb.append((m >> i) & 1);
        return sb.toString();
    }
}
