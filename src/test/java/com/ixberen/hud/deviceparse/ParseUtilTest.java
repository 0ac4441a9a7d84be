/*
 * Builds frames with Tool, passes them to ParseUtil.receive and checks the fields read from
 * report, GNSS and settings frames and a models mask written by Tool and read back, then checks
 * that damaged or unexpected frames give null.
 */
package com.ixberen.hud.deviceparse;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ParseUtilTest {

    // Rules: ParseUtil reads each device frame type (signed fields, models mask as Tool writes it) and rejects bad frames
    @Test
    public void parsesDeviceFramesAndRejectsBadOnes() {
        // Report payload: 0x003C is speed 60, 0x07D0 is rpm 2000, 0xFFF6 read signed is -10, and
        // 125 and 85 divided by 10 give 12.5 and 8.5.
        ReceiveInfo r = ParseUtil.receive(Tool.frame(3, 7, 2, 0, new byte[]{1, 0, 60, 7, (byte) 0xD0, -1, -10, 0, 125, 0, 85}));
        assertTrue(r.getHeader().isNotG9());
        assertEquals(7, r.getHeader().getSn());
        ReceiveInfo.Report o = r.getReport();
        assertEquals("1 60 2000 -10 12.5 8.5", o.getDataValid() + " " + o.getSpeed() + " " + o.getRpm() + " "
                + o.getCoolantTemp() + " " + o.getVoltage() + " " + o.getFuelConsumption());
        r = ParseUtil.receive(Tool.frame(1, 5, 17, 0, new byte[9]));
        assertFalse(r.getHeader().isNotG9());
        assertEquals(5, r.getGnss().getsn());
        // 0xFF 0xC0 gives the 16-bit mask, 0xFFFB read signed is -5, 18 / 10 is 1.8 and 0x02E9 =
        // 745 / 1000 is 0.745.
        r = ParseUtil.receive(Tool.frame(2, 5, 6, 0, new byte[]{30, 2, -1, -64, 1, 1, -1, -5, 0, 18, 2, -23}));
        ReceiveInfo.Status.SubDeviceSetting d = r.getSetting().getSubDeviceSetting();
        assertEquals("30 2 1111111111000000 1 1 -5 1.8 0.745", r.getSetting().getPriority() + " " + r.getSetting().getCompass() + " "
                + r.getSetting().getModels() + " " + d.getScan() + " " + d.getDataValid() + " " + d.getSpeedOffset1() + " "
                + d.getDisplacement() + " " + d.getGasolineDensity());
        byte[] m = Tool.setModelsCommand(5, "1011111111000001");
        r = ParseUtil.receive(Tool.frame(2, 5, 1, 0x20, Arrays.copyOfRange(m, 11, 14)));
        assertEquals("1011111111000001", r.getStatus().getSetting().getModels());
        byte[] ok = Tool.frame(2, 5, 1, 0x13, new byte[]{30});
        assertEquals(30, ParseUtil.receive(ok).getStatus().getSetting().getPriority());
        byte[] sum = ok.clone(), head = ok.clone();
        sum[12]++;
        head[1] = 0x56;
        // Byte 12 gets the same bit change as byte 1, which leaves an XOR over the frame
        // unchanged, so this case should fail on the header alone.
        head[12] ^= 0x55 ^ 0x56;
        for (byte[] b : new byte[][]{null, sum, head, Arrays.copyOf(ok, 12), {(byte) 0xAA, 0x55}, Tool.getPriorityCommand(5),
                Tool.frame(2, 5, 1, 0x99, new byte[]{1}), Tool.frame(2, 5, 2, 0, new byte[]{1})}) {
            assertNull(ParseUtil.receive(b));
        }
    }
}
