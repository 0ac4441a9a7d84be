package com.ixberen.hud;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixberen.hud.activity.BaseActivity;
import com.ixberen.hud.activity.CarInfoActivity;
import com.ixberen.hud.activity.MyActivity;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.event.LogoutEvent;
import com.ixberen.hud.http.CarInfoLoader;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.service.MainService;
import com.ixberen.hud.util.ACacheUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen after login: starts the work service and lists the account's cars. A car opens
 * CarInfoActivity, the button opens the profile.
 */
public class MainActivity extends BaseActivity {

    private ListView lvCar;
    private List<CarDeviceInfo> cars = new ArrayList<>();
    private CarInfoLoader carInfoLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        // MainService.needStartWorkService() reads this flag; only this screen starts the service.
        App.isCanStartWorkService = true;
        startService(new Intent(this, MainService.class));
        carInfoLoader = new CarInfoLoader(getLifeSubject());
        lvCar = findViewById(R.id.lv_car);
        lvCar.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, CarInfoActivity.class);
            intent.putExtra("CarDeviceInfo", cars.get(position));
            startActivity(intent);
        });
        findViewById(R.id.btn_my).setOnClickListener(v -> startActivity(new Intent(this, MyActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached list shows at once; the backend's list then replaces it and the cache.
        show(ACacheUtil.getCarDeviceInfoList(this));
        carInfoLoader.carList().subscribe(new RxSubscriber<List<CarDeviceInfo>>() {
            @Override
            public void onNext(List<CarDeviceInfo> list) {
                ACacheUtil.setCarDeviceInfoList(MainActivity.this, list);
                show(list);
            }
        });
    }

    private void show(List<CarDeviceInfo> list) {
        cars = list == null ? new ArrayList<>() : list;
        List<String> rows = new ArrayList<>();
        for (CarDeviceInfo car : cars) {
            rows.add(CarInfoActivity.plate(car) + "\n" + car.getCarInfo().getTypeInfo().getName2());
        }
        lvCar.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LogoutEvent event) {
        // Logout and account deletion both end here: the account's token and user are dropped.
        ACacheUtil.setToken("", this);
        ACacheUtil.removeLoginUserInfo(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
