package com.ixberen.hud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ixberen.hud.App;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.http.CarInfoLoader;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.util.ACacheUtil;

import java.util.List;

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
        show((CarDeviceInfo) getIntent().getSerializableExtra("CarDeviceInfo"));
        findViewById(R.id.btn_modify).setOnClickListener(v -> open(ModifyCarActivity.class));
        findViewById(R.id.btn_obd).setOnClickListener(v -> {
            // getSetting stays null until the device has sent its settings once.
            if (ACacheUtil.getSetting(carDeviceInfo.getSn(), this) != null) open(SubSettingActivity.class);
            else ToastUtils.showShort("设备未连接");
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ModifyCarActivity may have changed the car: show (and pass on) the backend's current data.
        new CarInfoLoader(getLifeSubject()).carList().subscribe(new RxSubscriber<List<CarDeviceInfo>>() {
            @Override
            public void onNext(List<CarDeviceInfo> list) {
                for (CarDeviceInfo car : list) if (car.getCarInfo().getCarid() == carDeviceInfo.getCarInfo().getCarid()) show(car);
            }
        });
    }

    private void show(CarDeviceInfo car) {
        carDeviceInfo = car;
        ((TextView) findViewById(R.id.tv_plate)).setText(plate(car));
        ((TextView) findViewById(R.id.tv_type)).setText(car.getCarInfo().getTypeInfo().getName2());
        String model = car.isG9() ? "G9" : car.isCC() ? "CC" : car.isG9Pro() ? "G9Pro" : "";
        ((TextView) findViewById(R.id.tv_device)).setText(car.getDeviceInfo() == null ? "未绑定" : model + " SN:" + car.getSn());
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
