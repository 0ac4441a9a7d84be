package com.ixberen.hud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ixberen.hud.App;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.util.ACacheUtil;

/**
 * One car of the list: plate, type and device. Opens ModifyCarActivity and, once the device has
 * sent its settings, SubSettingActivity. Held in App.carInfoActivity while open.
 */
public class CarInfoActivity extends UpActivity {

    private CarDeviceInfo carDeviceInfo;

    /** The plate as shown everywhere: header followed by the end. */
    public static String plate(CarDeviceInfo car) {
        return car.getCarInfo().getTypeInfo().getLicensePlateHeader() + car.getCarInfo().getTypeInfo().getLicensePlateEnd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_info);
        App.carInfoActivity = this;
        carDeviceInfo = (CarDeviceInfo) getIntent().getSerializableExtra("CarDeviceInfo");
        ((TextView) findViewById(R.id.tv_plate)).setText(plate(carDeviceInfo));
        ((TextView) findViewById(R.id.tv_type)).setText(carDeviceInfo.getCarInfo().getTypeInfo().getName2());
        String model = carDeviceInfo.isG9() ? "G9" : carDeviceInfo.isCC() ? "CC" : carDeviceInfo.isG9Pro() ? "G9Pro" : "";
        ((TextView) findViewById(R.id.tv_device)).setText(carDeviceInfo.getDeviceInfo() == null ? "未绑定"
                : model + " SN:" + carDeviceInfo.getSn());
        findViewById(R.id.btn_modify).setOnClickListener(v -> open(ModifyCarActivity.class));
        findViewById(R.id.btn_obd).setOnClickListener(v -> {
            // getSetting stays null until the device has sent its settings once.
            if (ACacheUtil.getSetting(carDeviceInfo.getSn(), this) != null) open(SubSettingActivity.class);
            else ToastUtils.showShort("设备未连接");
        });
    }

    private void open(Class<?> cls) {
        startActivity(new Intent(this, cls).putExtra("CarDeviceInfo", carDeviceInfo));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (App.carInfoActivity == this) App.carInfoActivity = null;
    }
}
