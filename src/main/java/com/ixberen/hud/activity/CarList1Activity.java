/*
 * Walks a three-level type tree one level at a time. Each tap on a brand or series stores the pick
 * and asks the backend for that item's children. Only a tap at the model level posts the event and
 * finishes. level, types and the list adapter change together inside load's onNext, so a tap
 * always indexes the list that is on screen.
 */
package com.ixberen.hud.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixberen.hud.R;
import com.ixberen.hud.bean.CarType;
import com.ixberen.hud.event.CarTypeEvent;
import com.ixberen.hud.http.CarInfoLoader;
import com.ixberen.hud.http.RxSubscriber;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Car type picker: brand, then series, then model from the backend. The model pick posts a
 * CarTypeEvent with all three and closes the screen.
 */
public class CarList1Activity extends UpActivity {

    private static final String[] TITLES = {"选择品牌", "选择车系", "选择车型"};
    /**
     * Only brand and series are kept here. The model is read straight from the tapped row, so two
     * slots are enough.
     */
    private final CarType[] picks = new CarType[2];
    private List<CarType> types = new ArrayList<>();
    /**
     * 0 is brands, 1 is series and 2 is models; it also indexes TITLES.
     */
    private int level = 0;
    private ListView lvType;
    private CarInfoLoader carInfoLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list1);
        carInfoLoader = new CarInfoLoader(getLifeSubject());
        lvType = findViewById(R.id.lv_type);
        lvType.setOnItemClickListener((parent, view, position, id) -> {
            CarType type = types.get(position);
            // For example, a tap on a brand at level 0 goes to picks[0], and that brand's children
            // load as level 1. At level 2 there is nothing deeper to load.
            if (level < 2) {
                picks[level] = type;
                load(level + 1, type.getId());
            } else {
                EventBus.getDefault().post(new CarTypeEvent(picks[0], picks[1], type));
                finish();
            }
        });
        // Brands are the children of parent id 0.
        load(0, 0);
    }

    /** Shows the children of parentId (0 = the brands) as the given level. */
    private void load(int newLevel, int parentId) {
        carInfoLoader.carTypes(parentId).subscribe(new RxSubscriber<List<CarType>>(this, "加载中") {
            @Override
            public void onNext(List<CarType> list) {
                // level is set only when the reply arrives, so a request that fails leaves the
                // previous level and list in place.
                level = newLevel;
                types = list;
                setTitle(TITLES[level]);
                List<String> names = new ArrayList<>();
                for (CarType t : list) names.add(t.getName());
                lvType.setAdapter(new ArrayAdapter<>(CarList1Activity.this, android.R.layout.simple_list_item_1, names));
            }
        });
    }
}
