/*
 * Tests SubSettingActivity, the settings screen for the sub-device with serial SN, without real
 * Bluetooth. Settings are seeded through ACacheUtil, and replies are built with Tool.frame, parsed
 * by ParseUtil.receive and posted on EventBus as BLEEvent. Outgoing commands are read back from
 * CommandUtil's navigation queue and compared as hex strings against Tool's builders for the same
 * SN, which checks both what was sent and in what order. setUp drains the queue so earlier traffic
 * does not leak in, and tearDown runs pending main-looper work before pausing, stopping and
 * destroying every activity started.
 */
package com.ixberen.hud.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.deviceparse.ParseUtil;
import com.ixberen.hud.deviceparse.ReceiveInfo;
import com.ixberen.hud.deviceparse.Tool;
import com.ixberen.hud.event.BLEEvent;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.CommandUtil;
import com.ixberen.hud.util.Common;
import com.ixberen.hud.widget.TimeLoadingUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubSettingActivityTest {
    /**
     * Serial shared by the seeded settings, the car extra and every frame; pool skips commands for
     * any other serial.
     */
    private static final int SN = 100009;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The most recently started SubSettingActivity; each call to start replaces it.
     */
    private SubSettingActivity a;

    @Before
    public void setUp() {
        Utils.init(app);
        pool();
    }

    @After
    public void tearDown() {
        idle(0);
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private void start(String setting) {
        // Saved before the activity is built so that its setup sees these settings.
        ACacheUtil.saveSetting(new Gson().fromJson(setting, ReceiveInfo.Status.Setting.class), SN, app);
        // Minimal car with only the serial and model 2.
        CarDeviceInfo car = new Gson().fromJson("{deviceInfo:{sn:" + SN + ",model:2}}", CarDeviceInfo.class);
        started.add(Robolectric.buildActivity(SubSettingActivity.class,
                new Intent(app, SubSettingActivity.class).putExtra("CarDeviceInfo", car)).setup());
        a = (SubSettingActivity) started.get(started.size() - 1).get();
    }

    /**
     * Drains the whole queue, keeping the hex of commands for SN in order and asserting each has
     * type 8. Because it drains, a second call returns only newer commands.
     */
    private static List<String> pool() {
        List<String> r = new ArrayList<>();
        for (CommandUtil.CommandBean b; (b = CommandUtil.pollNaviCommand()) != null; ) {
            if (b.getSn() != SN) continue;
            assertEquals(8, b.getType());
            r.add(Common.bytesToHexString(b.getCommand()));
        }
        return r;
    }

    /**
     * Hex forms of the expected commands, in the order given, for comparison with pool.
     */
    private static List<String> h(byte[]... cmds) {
        List<String> r = new ArrayList<>();
        for (byte[] c : cmds) r.add(Common.bytesToHexString(c));
        return r;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int vis(int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Advances main-looper time by whole seconds, so loading timeouts can be reached without real
     * waiting.
     */
    private void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /**
     * Clicks commit and confirms with the dialog's positive button, then runs what that queued.
     */
    private void commitConfirmed() {
        a.findViewById(R.id.btn_commit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    // Ready state, reads, a 0x31 reply closes the loading dialog, close command, displacement picker
    @Test
    public void readyReadsReplyCloseAndPicker() {
        start("{priority:30,models:'1111111111000000',subDeviceSetting:{scan:1,dataValid:1,displacement:1.5,gasolineDensity:0.72}}");
        // With dataValid set, a fourth read for the speed offset follows the priority,
        // displacement and gasoline density reads.
        assertEquals(h(Tool.getPriorityCommand(SN), Tool.getDisplacementCommand(SN), Tool.getGasolineDensityCommand(SN),
                Tool.getSubSpeedOffsetCommand(SN)), pool());
        assertEquals("已就绪", text(R.id.tv_scan_status));
        assertEquals(View.VISIBLE, vis(R.id.ll_speed));
        assertEquals(View.VISIBLE, vis(R.id.rl_check));
        assertTrue(((Switch) a.findViewById(R.id.sw_priority)).isChecked());
        // Reads are pending, so the loading dialog is shown until a reply arrives.
        assertTrue(TimeLoadingUtil.isShown());
        ReceiveInfo r = ParseUtil.receive(Tool.frame(2, SN, 1, 0x31, new byte[]{0, 50, 0, 20, 2, (byte) 0xE1}));
        // The parsed settings are stored before the event is posted, and the screen then shows
        // them.
        Common.parseSetting(r);
        BLEEvent e = new BLEEvent(8);
        e.setSn(SN);
        e.setReceiveInfo(r);
        EventBus.getDefault().post(e);
        // One second lets the event be handled and the loading dialog close.
        idle(1);
        assertFalse(TimeLoadingUtil.isShown());
        assertEquals("5", text(R.id.tv_speed_value));
        assertEquals("2.0", text(R.id.tv_displacement_value));
        assertEquals("95", text(R.id.tv_gasoline_value));
        idle(10);
        // Ten more seconds pass and the screen is still open, while in the not-ready test the same
        // wait closes it.
        assertFalse(a.isFinishing());
        commitConfirmed();
        // Committing on a ready device sends the scan command with 0 first, then a models string.
        assertEquals(h(Tool.setSubScanCommand(SN, 0), Tool.setModelsCommand(SN, "1011110000000000")), pool());
        a.findViewById(R.id.rl_displacement).performClick();
        // Choosing item 24 of the displacement list sends 2.5 right away.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(24);
        assertEquals(h(Tool.setDisplacementCommand(SN, 2.5f)), pool());
    }

    // Not connected -> open command; not ready -> load timeout toasts and closes
    @Test
    public void notConnectedOpensNotReadyTimesOut() {
        start("{models:'1111110000000000',subDeviceSetting:{scan:0}}");
        // With scan 0 there is no speed-offset read, the content is hidden, and no loading dialog
        // shows.
        assertEquals(h(Tool.getPriorityCommand(SN), Tool.getDisplacementCommand(SN), Tool.getGasolineDensityCommand(SN)), pool());
        assertEquals("未连接", text(R.id.tv_scan_status));
        assertEquals(View.GONE, vis(R.id.ll_content));
        assertFalse(TimeLoadingUtil.isShown());
        commitConfirmed();
        // Committing while not connected sends scan 1 and a models string.
        assertEquals(h(Tool.setSubScanCommand(SN, 1), Tool.setModelsCommand(SN, "1011111111000000")), pool());
        start("{models:'1111110000000000',subDeviceSetting:{scan:1,dataValid:0}}");
        // Same three reads as in the not-connected case.
        assertEquals(3, pool().size());
        assertEquals("未就绪", text(R.id.tv_scan_status));
        assertEquals(View.VISIBLE, vis(R.id.ll_content));
        assertEquals(View.GONE, vis(R.id.ll_speed));
        assertEquals(View.GONE, vis(R.id.rl_check));
        // With dataValid 0 no reply comes; after 10 s the load times out, shows a toast and closes
        // the screen.
        idle(10);
        assertEquals("获取超时", ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
        assertTrue(a.isFinishing());
    }

    /**
     * Builds a frame for SN with the given type, subtype and payload, posts it as a type-8
     * BLEEvent, and runs what that queued on the main looper.
     */
    private void post(int type, int sub, byte[] payload) {
        BLEEvent e = new BLEEvent(8);
        e.setSn(SN);
        e.setReceiveInfo(ParseUtil.receive(Tool.frame(2, SN, type, sub, payload)));
        EventBus.getDefault().post(e);
        idle(0);
    }

    /**
     * Clicks row, checks that it started cls, builds that activity from the same intent so its
     * extras carry over, and records it for tearDown.
     */
    private <T extends android.app.Activity> T open(int row, Class<T> cls) {
        a.findViewById(row).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        started.add(Robolectric.buildActivity(cls, i).setup());
        return cls.cast(started.get(started.size() - 1).get());
    }

    // The speed offset screen sends its value and closes on the 0x31 reply; the check screen shows reports
    @Test
    public void speedOffsetAndCheckScreens() {
        start("{models:'1111111111000000',subDeviceSetting:{scan:1,dataValid:1,speedOffset1:50}}");
        idle(1);
        SubSpeedActivity speed = open(R.id.rl_speed, SubSpeedActivity.class);
        // The seeded speedOffset1 of 50 shows as 5; one plus click raises the sent value to 60.
        assertEquals("5", ((TextView) speed.findViewById(R.id.et_speed)).getText().toString());
        speed.findViewById(R.id.btn_plus).performClick();
        // Throws away anything the plus click sent, so only the commit's command is compared.
        pool();
        speed.findViewById(R.id.btn_commit).performClick();
        assertEquals(h(Tool.setSubSpeedOffsetCommand(SN, 60)), pool());
        // The 0x31 reply closes the speed screen.
        post(1, 0x31, new byte[]{0, 60, 0, 20, 2, (byte) 0xE1});
        assertTrue(speed.isFinishing());
        CheckActivity check = open(R.id.rl_check, CheckActivity.class);
        // A type-2 report; the check screen formats speed, rpm and voltage from it.
        post(2, 0, new byte[]{1, 0, 88, 7, (byte) 0xD0, 0, 90, 0, (byte) 0x8C, 0, 75});
        assertEquals("88 km/h", ((TextView) check.findViewById(R.id.tv_speed)).getText().toString());
        assertEquals("2000 rpm", ((TextView) check.findViewById(R.id.tv_rpm)).getText().toString());
        assertEquals("14.0 V", ((TextView) check.findViewById(R.id.tv_voltage)).getText().toString());
    }
}
