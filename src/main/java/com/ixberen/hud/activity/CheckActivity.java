/*
 * Shows the latest report of one device. The sn from the intent's car filters the bus events, and
 * the screen listens only while it is resumed. Each matching report overwrites all five fields,
 * and other events leave them as they are.
 */
package com.ixberen.hud.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixberen.hud.R;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.deviceparse.ReceiveInfo;
import com.ixberen.hud.event.BLEEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Live OBD readings of one device, refreshed from each report (type 2) it sends.
 */
public class CheckActivity extends UpActivity {

    private int sn;
    private TextView tvSpeed, tvRpm, tvTemp, tvVoltage, tvFuel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        // This reads the device sn, so the car passed in must have a device. Without one,
        // getDeviceInfo() is null and this line throws.
        sn = ((CarDeviceInfo) getIntent().getSerializableExtra("CarDeviceInfo")).getDeviceInfo().getSn();
        tvSpeed = findViewById(R.id.tv_speed);
        tvRpm = findViewById(R.id.tv_rpm);
        tvTemp = findViewById(R.id.tv_temp);
        tvVoltage = findViewById(R.id.tv_voltage);
        tvFuel = findViewById(R.id.tv_fuel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so reports that arrive while the screen is
        // hidden are not shown and the fields keep their last values.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BLEEvent event) {
        // Only event types 8 and 15 for this sn are read; events from other devices are ignored.
        if ((event.getType() != 8 && event.getType() != 15) || event.getSn() != sn) return;
        ReceiveInfo data = event.getReceiveInfo();
        // A message of another type, or one without a report, leaves the display unchanged.
        if (data == null || data.getType() != 2 || data.getReport() == null) return;
        ReceiveInfo.Report report = data.getReport();
        tvSpeed.setText(report.getSpeed() + " km/h");
        tvRpm.setText(report.getRpm() + " rpm");
        tvTemp.setText(report.getCoolantTemp() + " ℃");
        tvVoltage.setText(report.getVoltage() + " V");
        tvFuel.setText(report.getFuelConsumption() + " L/h");
    }
}
