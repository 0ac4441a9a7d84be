package com.ixberen.hud.http;

import static com.ixberen.hud.http.Api.API;
import static com.ixberen.hud.http.Api.body;
import static com.ixberen.hud.http.Api.data;
import static com.ixberen.hud.http.Api.whole;

import com.ixberen.hud.bean.LoginUserInfo;

import io.reactivex.Observable;

import java.util.Map;

/** Account calls; each ends when the life subject fires. */
public class UserInfoLoader {
    private final Observable<?> life;

    public UserInfoLoader(Observable<?> lifeSubject) {
        life = lifeSubject;
    }

    /** One-click login with the verification SDK's token. */
    public Observable<LoginUserInfo> oneLogin(String loginToken) {
        return whole(API.oneLogin(body("loginToken", loginToken)), life);
    }

    /** WeChat login with the authorisation (token, openid, expiration, refresh_token). */
    public Observable<LoginUserInfo> loginByWx(Map<String, String> map) {
        return whole(API.loginByWx(map), life);
    }

    public Observable<LoginUserInfo> unbindWx(String secret) {
        return whole(API.unbindWx(body("secret", secret)), life);
    }

    public Observable<LoginUserInfo> bindWx(String openid, String secret) {
        return whole(API.bindWx(body("openid", openid, "secret", secret)), life);
    }

    /** Deletes the account. */
    public Observable<String> delete() {
        return data(API.delete(), life);
    }

    /** Sends an SMS code to the phone. */
    public Observable<String> getCode(String mobile) {
        return data(API.getCode(body("mobile", mobile)), life);
    }

    /** Phone + SMS code login; a non-null unionid binds that WeChat account. */
    public Observable<LoginUserInfo> phoneLogin(String mobile, String code, String unionid) {
        return whole(API.phoneLogin(body("mobile", mobile, "code", code, "unionid", unionid)), life);
    }

    public Observable<LoginUserInfo> changePhone(String mobile, String code) {
        return whole(API.changePhone(body("mobile", mobile, "code", code)), life);
    }

    public Observable<String> feedback(String content) {
        return data(API.feedback(body("content", content)), life);
    }
}
