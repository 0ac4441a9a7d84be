/*
 * Checks both fields before any request. The send-code button only asks for a code, and the login
 * button hands the values to submit, which a subclass can replace. Every successful login, here or
 * from LoginActivity, goes through loginOk. loginOk caches the token and the user and restarts at
 * the home screen.
 */
package com.ixberen.hud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.ixberen.hud.MainActivity;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.LoginUserInfo;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.http.UserInfoLoader;
import com.ixberen.hud.util.ACacheUtil;

/**
 * Phone + SMS code login. An optional "unionid" extra binds that WeChat account to the phone.
 */
public class PhoneActivity extends UpActivity {

    /**
     * Protected so that ExPhoneActivity can reuse the form and the loader.
     */
    protected EditText etPhone, etCode;
    protected UserInfoLoader userInfoLoader;

    /** After any login: msg carries the token; token and user are cached, then the home screen. */
    static void loginOk(Activity activity, LoginUserInfo data) {
        ToastUtils.showShort("登录成功！");
        // The token comes from msg, not data, and the user object is cached as well.
        ACacheUtil.setToken(data.getMsg(), activity);
        ACacheUtil.setLoginUserInfo(activity, data);
        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on the home screen
        // does not return to a login screen.
        activity.startActivity(new Intent(activity, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        userInfoLoader = new UserInfoLoader(getLifeSubject());
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        findViewById(R.id.btn_code).setOnClickListener(v -> {
            // Only emptiness is checked; the number's format is left to the backend.
            String mobile = etPhone.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                ToastUtils.showShort("请输入手机号");
                return;
            }
            userInfoLoader.getCode(mobile).subscribe(new RxSubscriber<String>(this, "获取验证码中") {
                @Override
                public void onNext(String s) {
                    ToastUtils.showShort("验证码已发送");
                }
            });
        });
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            String mobile = etPhone.getText().toString().trim(), code = etCode.getText().toString().trim();
            if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(code)) {
                ToastUtils.showShort("请输入手机号和验证码");
                return;
            }
            submit(mobile, code);
        });
    }

    /**
     * ExPhoneActivity overrides this. The base login passes the unionid extra, which is null when
     * the screen was opened without it.
     */
    protected void submit(String mobile, String code) {
        userInfoLoader.phoneLogin(mobile, code, getIntent().getStringExtra("unionid"))
                .subscribe(new RxSubscriber<LoginUserInfo>(this, "登录中") {
                    @Override
                    public void onNext(LoginUserInfo data) {
                        loginOk(PhoneActivity.this, data);
                    }
                });
    }
}
