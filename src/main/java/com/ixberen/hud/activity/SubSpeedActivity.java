/*
 * The field starts from the cached setting, and the buttons step it by one. Commit queues a
 * command and shows a loading dialog timed at ten seconds. Events for this sn are heard only while
 * the screen is resumed. A matching reply while the dialog shows ends it and closes the screen,
 * and the timeout only shows a toast.
 */
package com.ixberen.hud.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.deviceparse.ReceiveInfo;
import com.ixberen.hud.deviceparse.Tool;
import com.ixberen.hud.event.BLEEvent;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.CommandUtil;
import com.ixberen.hud.widget.TimeLoadingUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sets the OBD speed offset of one device. The value is shown and entered in km/h and sent times
 * ten (the unit SubSettingActivity divides by); the device's 0x31 reply confirms it.
 */
public class SubSpeedActivity extends UpActivity {

    /**
     * Ten seconds, in milliseconds.
     */
    private static final long LOAD_TIME = 1000 * 10;
    private int sn;
    private EditText etSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_speed);
        sn = ((CarDeviceInfo) getIntent().getSerializableExtra("CarDeviceInfo")).getDeviceInfo().getSn();
        etSpeed = findViewById(R.id.et_speed);
        ReceiveInfo.Status.Setting setting = ACacheUtil.getSetting(sn, this);
        if (setting != null && setting.getSubDeviceSetting() != null) {
            // Integer division, so a stored 35 shows as 3 and the tenths are dropped.
            etSpeed.setText("" + setting.getSubDeviceSetting().getSpeedOffset1() / 10);
        }
        // An empty or non-numeric field counts as 0, so minus then gives -1.
        findViewById(R.id.btn_minus).setOnClickListener(v -> etSpeed.setText("" + (value(0) - 1)));
        findViewById(R.id.btn_plus).setOnClickListener(v -> etSpeed.setText("" + (value(0) + 1)));
        findViewById(R.id.btn_commit).setOnClickListener(v -> {
            Integer value = value(null);
            if (value == null) {
                ToastUtils.showShort("请输入校准值");
                return;
            }
            TimeLoadingUtil.show(this, "设置车速校准中", LOAD_TIME, () -> ToastUtils.showShort("设置超时"));
            // Multiplied by ten back into device units, so entering 4 sends 40.
            CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8, Tool.setSubSpeedOffsetCommand(sn, value * 10), sn));
        });
    }

    /** The entered value, or def when the field holds no number. */
    private Integer value(Integer def) {
        try {
            return Integer.valueOf(etSpeed.getText().toString().trim());
        } catch (NumberFormatException e) {
            // def is 0 for the step buttons and null for commit, so only commit can tell an empty
            // field apart.
            return def;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered on pause, so a reply that arrives while the screen is hidden does not close
        // it.
        EventBus.getDefault().unregister(this);
        TimeLoadingUtil.dismiss1();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BLEEvent event) {
        // Only event types 8 and 15 for this sn are read.
        if ((event.getType() != 8 && event.getType() != 15) || event.getSn() != sn) return;
        ReceiveInfo data = event.getReceiveInfo();
        // Only a pending save is closed: the reply to SubSettingActivity's read is also 0x31.
        if (data != null && data.getStatus() != null && data.getStatus().getType() == 0x31 && TimeLoadingUtil.isShown()) {
            ToastUtils.showShort("设置成功");
            TimeLoadingUtil.dismiss();
            finish();
        }
    }
}
