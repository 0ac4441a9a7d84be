/*
 * Declares the backend's Retrofit endpoints and builds one shared proxy for them. Loaders call
 * API, wrap each call with whole or data, and pass the result to an observer. Every request passes
 * through one interceptor that adds the cached token, and every reply's code is checked before it
 * reaches the caller. The static fields are built when the interface is first used, so the app
 * context behind Utils must be ready by then.
 */
package com.ixberen.hud.http;

import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.Base;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.bean.CarType;
import com.ixberen.hud.bean.LoginUserInfo;
import com.ixberen.hud.bean.ModifyCarPost;
import com.ixberen.hud.bean.VersionInfo;
import com.ixberen.hud.util.ACacheUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The backend's endpoints (base URL: R.string.base_url) and the plumbing the loaders share. */
interface Api {
    @POST("user/oneLogin")
    Observable<LoginUserInfo> oneLogin(@Body Map<String, String> body);

    @POST("user/wxLogin")
    Observable<LoginUserInfo> loginByWx(@Body Map<String, String> body);

    @POST("user/unbindWx")
    Observable<LoginUserInfo> unbindWx(@Body Map<String, String> body);

    @POST("user/bindWx")
    Observable<LoginUserInfo> bindWx(@Body Map<String, String> body);

    @POST("user/delete")
    Observable<Base<String>> delete();

    @POST("user/sendCode")
    Observable<Base<String>> getCode(@Body Map<String, String> body);

    @POST("user/phoneLogin")
    Observable<LoginUserInfo> phoneLogin(@Body Map<String, String> body);

    @POST("user/changePhone")
    Observable<LoginUserInfo> changePhone(@Body Map<String, String> body);

    @POST("user/feedback")
    Observable<Base<String>> feedback(@Body Map<String, String> body);

    @GET("app/version")
    Observable<Base<VersionInfo>> newVersion();

    @POST("car/modify")
    Observable<Base<String>> modifyCar(@Body ModifyCarPost post);

    @POST("car/delete")
    Observable<Base<String>> deleteCar(@Body Map<String, String> body);

    @GET("car/list")
    Observable<Base<List<CarDeviceInfo>>> carList();

    /**
     * parentId is sent in the query string, for example car/types?parentId=0.
     */
    @GET("car/types")
    Observable<Base<List<CarType>>> carTypes(@Query("parentId") int parentId);

    /** Sends the cached token as header "token" with every request. */
    OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(chain -> {
        // The token is read from disk on each request, so a token that is set or cleared applies
        // to the next call without rebuilding the client.
        String token = ACacheUtil.getToken(Utils.getApp());
        // With no token, the request goes out unchanged rather than with an empty header.
        return chain.proceed(TextUtils.isEmpty(token) ? chain.request()
                : chain.request().newBuilder().header("token", token).build());
    }).build();

    Api API = new Retrofit.Builder().baseUrl(Utils.getApp().getString(R.string.base_url)).client(CLIENT)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(Api.class);

    /** A body of key/value pairs (k1, v1, k2, v2 ...); null values are left out. */
    static Map<String, String> body(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Expects an even count: body("a") reads kv[1] and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            // Skipping null values lets phoneLogin pass a null unionid and send only mobile and
            // code.
            if (kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Fails with ApiException on a non-zero code; io -> main thread, ends on the life subject. */
    static <B extends Base<?>> Observable<B> whole(Observable<B> o, Observable<?> life) {
        // The request runs on the io scheduler and results arrive on the main thread. When life
        // emits, takeUntil completes the stream, so onComplete runs and a pending reply is
        // dropped.
        return o.map(b -> {
            // Thrown inside map, so it reaches the observer's onError in the same way as a network
            // failure.
            if (b.code != 0) throw new ApiException(b.code, b.msg);
            return b;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).takeUntil(life);
    }

    /** Like {@link #whole} but delivers the data. */
    static <T> Observable<T> data(Observable<Base<T>> o, Observable<?> life) {
        // getData runs only after the code check passed. A null data field makes RxJava 2's map
        // fail with NullPointerException, which RxSubscriber reports as code -1.
        return whole(o, life).map(Base::getData);
    }
}
