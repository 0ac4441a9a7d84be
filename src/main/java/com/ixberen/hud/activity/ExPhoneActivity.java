/*
 * Reuses the parent's form checks unchanged and replaces only the request. The returned user
 * overwrites the cached one, no token is written here, and the screen closes instead of restarting
 * at the home screen.
 */
package com.ixberen.hud.activity;

import android.os.Bundle;
import android.widget.Button;

import com.blankj.utilcode.util.ToastUtils;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.LoginUserInfo;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.util.ACacheUtil;

/**
 * Changes the account's phone: PhoneActivity's form, but the code goes to changePhone and the
 * returned user is cached.
 */
public class ExPhoneActivity extends PhoneActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent builds the layout and its listeners first, so the login button already exists
        // when it is relabelled here.
        super.onCreate(savedInstanceState);
        ((Button) findViewById(R.id.btn_login)).setText("确定");
    }

    @Override
    protected void submit(String mobile, String code) {
        userInfoLoader.changePhone(mobile, code).subscribe(new RxSubscriber<LoginUserInfo>(this, "修改手机号中") {
            @Override
            public void onNext(LoginUserInfo data) {
                ACacheUtil.setLoginUserInfo(ExPhoneActivity.this, data);
                ToastUtils.showShort("修改成功");
                finish();
            }
        });
    }
}
