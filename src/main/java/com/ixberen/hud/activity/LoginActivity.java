/*
 * Offers three paths, and each ends in PhoneActivity.loginOk or on the phone screen. One-click
 * checks that the SDK is usable, sets a plain auth page and sends its result to oneLogin. WeChat
 * authorizes, forwards the token fields to loginByWx, then either logs in or passes the unionid on
 * to PhoneActivity for binding. The phone button opens PhoneActivity directly. All requests run on
 * the loader tied to this screen's life subject.
 */
package com.ixberen.hud.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;

import com.blankj.utilcode.util.ToastUtils;
import com.orhanobut.logger.Logger;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.LoginUserInfo;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.http.UserInfoLoader;
import com.ixberen.hud.util.Common;

import java.util.HashMap;
import java.util.Map;

/**
 * Login screen after logout or account deletion: one-click, WeChat or phone login, routed as on
 * the splash.
 */
public class LoginActivity extends BaseActivity {

    private UserInfoLoader userInfoLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userInfoLoader = new UserInfoLoader(getLifeSubject());
        findViewById(R.id.btn_one).setOnClickListener(v -> oneClick());
        findViewById(R.id.btn_phone).setOnClickListener(v -> startActivity(new Intent(this, PhoneActivity.class)));
        findViewById(R.id.iv_wx).setOnClickListener(v -> wxLogin());
    }

    private void oneClick() {
        // Where the verification SDK cannot be used, the phone form is the fallback.
        if (!JVerificationInterface.checkVerifyEnable(this)) {
            startActivity(new Intent(this, PhoneActivity.class));
            return;
        }
        // A plain auth page: this screen has its own WeChat and phone buttons, and this drops the
        // custom views an earlier splash registered.
        JVerificationInterface.setCustomUIWithConfig(new JVerifyUIConfig.Builder().setLogoImgPath("ic_launcher").build());
        // Only code 6000 sends the content to the backend. Code 6002 does nothing and stays on
        // this screen, and any other code opens the phone form.
        Common.loginAuth(this, (code, content, operator) -> {
            Logger.d("code=" + code + ", operator=" + operator);
            if (code == 6000) {
                userInfoLoader.oneLogin(content).subscribe(new RxSubscriber<LoginUserInfo>(this, "一键登录中") {
                    @Override
                    public void onNext(LoginUserInfo data) {
                        PhoneActivity.loginOk(LoginActivity.this, data);
                    }
                });
            } else if (code != 6002) {
                startActivity(new Intent(this, PhoneActivity.class));
            }
        });
    }

    private void wxLogin() {
        // Returns before authorize when this platform cannot authorize here.
        if (!JShareInterface.isSupportAuthorize(Wechat.Name)) {
            ToastUtils.showShort("不支持微信登录！");
            return;
        }
        JShareInterface.authorize(Wechat.Name, new AuthListener() {
            @Override
            public void onComplete(Platform platform, int action, BaseResponseInfo info) {
                // Only action 1 with an AccessTokenInfo is handled; any other completion returns
                // silently.
                if (action != 1 || !(info instanceof AccessTokenInfo)) return;
                AccessTokenInfo token = (AccessTokenInfo) info;
                // These keys are what loginByWx receives. The expiry is sent as text, so 7200
                // becomes "7200".
                Map<String, String> map = new HashMap<>(10);
                map.put("token", token.getToken());
                map.put("openid", token.getOpenid());
                map.put("expiration", token.getExpiresIn() + "");
                map.put("refresh_token", token.getRefeshToken());
                // The request and its loading dialog are started on the UI thread, whatever thread
                // delivered this callback.
                runOnUiThread(() -> userInfoLoader.loginByWx(map).subscribe(new RxSubscriber<LoginUserInfo>(LoginActivity.this, "微信登录中") {
                    @Override
                    public void onNext(LoginUserInfo data) {
                        // "unionid": no account has this WeChat yet, so the phone login binds it.
                        if ("unionid".equals(data.getMsg())) {
                            startActivity(new Intent(LoginActivity.this, PhoneActivity.class).putExtra("unionid", data.getData()));
                        } else {
                            PhoneActivity.loginOk(LoginActivity.this, data);
                        }
                    }
                }));
            }

            @Override
            public void onError(Platform platform, int action, int errorCode, Throwable error) {
                Logger.d("onError:" + platform + ",action:" + action + ",error:" + error);
                // Errors and cancels show a toast only for action 1; other actions are only logged
                // or ignored.
                if (action == 1) ToastUtils.showShort("授权失败");
            }

            @Override
            public void onCancel(Platform platform, int action) {
                if (action == 1) ToastUtils.showShort("取消授权");
            }
        });
    }
}
