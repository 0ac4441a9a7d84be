package com.ixberen.hud.http;

import static com.ixberen.hud.http.Api.API;
import static com.ixberen.hud.http.Api.body;
import static com.ixberen.hud.http.Api.data;
import static com.ixberen.hud.http.Api.whole;

import com.ixberen.hud.bean.Base;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.bean.CarType;
import com.ixberen.hud.bean.ModifyCarPost;
import com.ixberen.hud.bean.VersionInfo;

import io.reactivex.Observable;

import java.util.List;

/** Car and app-version calls; each ends when the life subject fires. */
public class CarInfoLoader {
    private final Observable<?> life;

    public CarInfoLoader(Observable<?> lifeSubject) {
        life = lifeSubject;
    }

    public Observable<VersionInfo> newVersion() {
        return data(API.newVersion(), life);
    }

    public Observable<Base<String>> modifyCar(ModifyCarPost post) {
        return whole(API.modifyCar(post), life);
    }

    public Observable<String> deleteCar(int carid) {
        return data(API.deleteCar(body("carid", String.valueOf(carid))), life);
    }

    /** The user's cars with their devices. */
    public Observable<List<CarDeviceInfo>> carList() {
        return data(API.carList(), life);
    }

    /** 0 = the brands, a brand id = its series, a series id = its models. */
    public Observable<List<CarType>> carTypes(int parentId) {
        return data(API.carTypes(parentId), life);
    }
}
