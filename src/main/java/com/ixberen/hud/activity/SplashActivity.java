/*
 * Runs the app's splash screen, which gates entry on stored privacy consent and a stored login
 * token. Each onResume posts a delayed jump. jump first requires consent, showing a consent dialog
 * when none is stored. With a token it opens MainActivity. Without one it sets up a custom one-tap
 * login page with a WeChat button and an other-phone option, falling back to PhoneActivity. The
 * isShowLogin flag and the two cancellable runnables on the main-thread handler are shared between
 * the lifecycle callbacks and the login paths, so onCreate must create them before onResume uses
 * them.
 */
package com.ixberen.hud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;

import com.aries.ui.widget.alert.UIAlertDialog;
import com.orhanobut.logger.Logger;
import com.ixberen.hud.App;
import com.ixberen.hud.MainActivity;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.LoginUserInfo;
import com.ixberen.hud.http.ApiException;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.http.UserInfoLoader;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.Common;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends Base3Activity {

    /**
     * Bound by ButterKnife in onCreate; in this class it is only used as a view to post the
     * delayed finish after login code 6002.
     */
    @BindView(R.id.constraintLayout)
    ConstraintLayout constraintLayout;
    /**
     * Kept as fields so that the same instances can later be removed from the handler; a new
     * lambda passed to removeCallbacks would match nothing.
     */
    private Runnable jumpRunnable;
    private Runnable finishRunnable;
    /**
     * Built lazily on first use and then reused, so repeated consent prompts do not stack up new
     * dialogs.
     */
    private UIAlertDialog uiAlertDialog;
    private Handler handler;
    private UserInfoLoader userInfoLoader;
    /**
     * Becomes true once a login screen has been launched from here. Returning to this activity
     * then finishes it instead of running jump again.
     */
    private boolean isShowLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);
        // Tied to the base activity's lifecycle subject, so both oneLogin and loginByWx use this
        // same loader.
        userInfoLoader = new UserInfoLoader(getLifeSubject());
        jumpRunnable = () -> jump();
        finishRunnable = () -> finish();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: after jump starts PhoneActivity and the user comes back, isShowLogin is true,
        // so finish runs 500 ms later. On a first launch the flag is false and jump runs after 50
        // ms.
        if (isShowLogin) {
            handler.postDelayed(finishRunnable, 500);
        } else {
            handler.postDelayed(jumpRunnable, 50);
        }
    }

    /**
     * 隐私声明
     */
    private boolean privacyStatement() {
        String privacyStatement = ACacheUtil.getPrivacyStatement(this);
        // A null or empty cached value means consent was never given; the dialog is shown and jump
        // stops.
        if (TextUtils.isEmpty(privacyStatement)) {
            showPrivacyStatement();
            return false;
        }
        return true;
    }

    /**
     * 隐私声明弹框
     */
    private void showPrivacyStatement() {
        // Prevents a second show call when a resume re-runs jump while the dialog is still open.
        if (uiAlertDialog != null && uiAlertDialog.isShowing()) {
            return;
        }
        if (uiAlertDialog == null) {
            UIAlertDialog.DividerIOSBuilder builder = new UIAlertDialog.DividerIOSBuilder(this);
            // Cancelling and outside touches are disabled, so the dialog closes only through one
            // of its two buttons.
            uiAlertDialog = builder.setTitle("隐私保护指引")
                    .setTitleTextSize(20).setTitleTextColor(Color.BLACK)
                    .setNeutralButtonTextColor(ContextCompat.getColor(this, R.color.ne_color1))
                    .setCanceledOnTouchOutside(false).setCancelable(false)
                    .setMessage(Common.getClickableHtml(Common.msg))
                    .setNeutralButton("同意",
                            (dialog, which) -> {
                                // Consent is stored before App.init runs, so the later jump passes
                                // privacyStatement instead of reopening this dialog.
                                ACacheUtil.setPrivacyStatement(this);
                                handler.postDelayed(() -> {
                                    // A true result continues to the token check in jump. A false
                                    // result marks the login as shown and goes straight to
                                    // PhoneActivity.
                                    App.init(result -> {
                                        if (result) {
                                            jump();
                                        } else {
                                            isShowLogin = true;
                                            startActivity(new Intent(this, PhoneActivity.class));
                                        }
                                    });
                                }, 50);
                            })
                    .setNegativeButton("不同意",
                            (dialog, which) -> {
                                finish();
                            })
                    .create();
            // Without LinkMovementMethod, the clickable spans built by Common.getClickableHtml
            // would not respond to taps.
            uiAlertDialog.getMessage().setMovementMethod(LinkMovementMethod.getInstance());
        }
        uiAlertDialog.show();
    }

    private void jump() {
        if (!privacyStatement()) {
            return;
        }
        String token = ACacheUtil.getToken(this);
        if (TextUtils.isEmpty(token)) {
            // The flag is set before any login screen starts, so the onResume that follows on
            // return schedules finish.
            isShowLogin = true;
            // The custom views and styling are registered before Common.loginAuth is called.
            setWxLogin();
            //是否支持一键登录
            if (!JVerificationInterface.checkVerifyEnable(this)) {
                startActivity(new Intent(this, PhoneActivity.class));
                return;
            }
            // Code 6000 passes content to oneLogin as its login token. Code 6002 closes this
            // activity after 200 ms. Any other code opens PhoneActivity.
            Common.loginAuth(this, (code, content, operator) -> {
                //处理返回的结果
                if (code == 6000) {
                    Logger.d("code=" + code + " ,operator=" + operator);
                    oneLogin(content);
                } else {
                    Logger.d("code=" + code + ", message=" + content);
                    if (code != 6002) {
                        startActivity(new Intent(this, PhoneActivity.class));
                    } else {
                        constraintLayout.postDelayed(() -> finish(), 200);
                    }
                }
            });
        } else {
            // The stored token is written back unchanged before entering MainActivity, and the
            // splash screen is then finished.
            ACacheUtil.setToken(token, this);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void oneLogin(String loginToken) {
        // Cancels the finish posted by onResume, which would otherwise end the activity 500 ms
        // after return, before the network result arrives.
        handler.removeCallbacks(finishRunnable);
        userInfoLoader.oneLogin(loginToken).subscribe(
                new RxSubscriber<LoginUserInfo>(this, "一键登录中") {
                    @Override
                    public void onNext(LoginUserInfo data) {
                        Toast.makeText(SplashActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                        // The server response carries the session token in its msg field, which is
                        // then cached with the full user info.
                        ACacheUtil.setToken(data.getMsg(), SplashActivity.this);
                        ACacheUtil.setLoginUserInfo(SplashActivity.this, data);
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // After the base subscriber's error handling, the splash screen is closed
                        // instead of retrying.
                        super.onError(e);
                        finish();
                    }
                });
    }

    private void wxLogin() {
        // Same cancellation as in oneLogin, so the authorization round trip is not cut short by
        // the pending finish.
        handler.removeCallbacks(finishRunnable);
        //是否支持微信授权
        if (JShareInterface.isSupportAuthorize(Wechat.Name)) {
            JShareInterface.authorize(Wechat.Name, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int action, BaseResponseInfo baseResponseInfo) {
                    Logger.d("onComplete:" + platform + ",action:" + action);
                    // Only action 1 with an AccessTokenInfo body proceeds; any other completion is
                    // only logged.
                    if (action == 1 && baseResponseInfo instanceof AccessTokenInfo) {
                        AccessTokenInfo accessTokenInfo = (AccessTokenInfo) baseResponseInfo;
                        String token = accessTokenInfo.getToken();//授权token
                        long expiration = accessTokenInfo.getExpiresIn();//token有效时间
                        String refresh_token = accessTokenInfo.getRefeshToken();//刷新token
                        String openid = accessTokenInfo.getOpenid();//授权用户唯一标识
                        Logger.d("openid:" + openid + ",expiration:" + expiration);
                        // The four authorization values are sent to loginByWx as string entries,
                        // so the expiration is converted to text.
                        Map<String, String> map = new HashMap<>(10);
                        map.put("token", token);
                        map.put("openid", openid);
                        map.put("expiration", expiration + "");
                        map.put("refresh_token", refresh_token);
                        // Posts the subscription to the main thread, where its progress dialog,
                        // toasts and activity launches run.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userInfoLoader.loginByWx(map).subscribe(new RxSubscriber<LoginUserInfo>(SplashActivity.this, "微信登录中") {
                                    @Override
                                    public void onNext(LoginUserInfo loginUserInfo) {
                                        // When msg is exactly "unionid", no token is stored.
                                        // getData is passed to PhoneActivity as the "unionid"
                                        // extra instead of logging in.
                                        if ("unionid".equals(loginUserInfo.getMsg())) {
                                            Intent intent = new Intent(SplashActivity.this, PhoneActivity.class);
                                            intent.putExtra("unionid", loginUserInfo.getData());
                                            startActivity(intent);
                                        } else {
                                            Toast.makeText(SplashActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                                            ACacheUtil.setToken(loginUserInfo.getMsg(), SplashActivity.this);
                                            ACacheUtil.setLoginUserInfo(SplashActivity.this, loginUserInfo);
                                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                            // NEW_TASK with CLEAR_TASK makes MainActivity the only
                                            // activity in its task, which also removes this splash
                                            // screen without a finish call.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    protected void onError(ApiException e) {
                                        super.onError(e);
                                        finish();
                                    }
                                });
                            }
                        });
                    }

                }

                @Override
                public void onError(Platform platform, int action, int errorCode, Throwable throwable) {
                    Logger.d("onError:" + platform + ",action:" + action + ",error:" + throwable);
                    // Errors and cancels end the splash screen only for action 1, matching the
                    // action accepted in onComplete.
                    if (action == 1) {
                        finish();
                    }
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    Logger.d("onCancel:" + platform + ",action:" + action);
                    if (action == 1) {
                        finish();
                    }
                }
            });
        } else {
            // Without WeChat authorization support, there is no fallback here; the user sees a
            // toast and the activity closes.
            Toast.makeText(this, "不支持微信登录！", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Builds two floating views for the one-tap login page and registers them, with the page
     * styling, through setCustomUIWithConfig.
     */
    private void setWxLogin() {
        //自定义布局
        //---------微信登录按钮begin---------
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.wx_login);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // The icon is a 36 dp square; the width and height are assigned the same values again
        // below.
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(Common.dip2px(this, 36), Common.dip2px(this, 36));
        layoutParam.width = Common.dip2px(this, 36);
        layoutParam.height = Common.dip2px(this, 36);
        // The icon has a 350 dp top margin and the text has 310 dp, both horizontally centred, so
        // the text sits above the WeChat icon.
        layoutParam.setMargins(0, Common.dip2px(this, 350), 0, 0);
        layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        imageView.setLayoutParams(layoutParam);
        //---------登录其它手机号按钮begin---------
        TextView textView = new TextView(this);
        textView.setText("其它手机号登录");
        textView.setTextColor(0xff666666);

        RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam1.setMargins(0, Common.dip2px(this, 310), 0, 0);
        layoutParam1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        textView.setLayoutParams(layoutParam1);
        //-----------end------------

        JVerificationInterface.setCustomUIWithConfig(new JVerifyUIConfig.Builder()
                .addCustomView(imageView, false, (context, v) -> {
                    Logger.d("微信登录");
                    wxLogin();
                })//漂浮自定义布局
                .addCustomView(textView, false, (context, v) -> {
                    Logger.d("其它手机号登录");
                    // This path does not set isShowLogin itself; it relies on jump having set it
                    // before the login page appeared.
                    startActivity(new Intent(this, PhoneActivity.class));
                })//漂浮自定义布局
                .setNavColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setNumberColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setStatusBarColorWithNav(true)
                .setVirtualButtonTransparent(true)
                .setLogBtnImgPath("login_bg")
                .setNavTextColor(ContextCompat.getColor(this, R.color.black))
                .setLogBtnTextColor(ContextCompat.getColor(this, R.color.btnNormal))//颜色
                .setNavReturnImgPath("ic_baseline_arrow_back_24")
                .setNavTextBold(true)
                .setLogBtnTextBold(true)
                .setPrivacyUnderlineText(true)
                .setPrivacyStatusBarColorWithNav(true)
                .setPrivacyNavTitleTextBold(true)
                .setPrivacyTextBold(true)
                .setPrivacyWithBookTitleMark(true)
                .setPrivacyCheckboxSize(16)
                .setPrivacyTextSize(11)
                .setPrivacyState(true)
                .setLogoWidth(72)
                .setLogoHeight(72)
                .setLogoImgPath("ic_launcher").build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing both runnables stops a jump or finish from firing after the activity leaves the
        // foreground; the next onResume posts again.
        handler.removeCallbacks(jumpRunnable);
        handler.removeCallbacks(finishRunnable);
    }

    @Override
    protected void onDestroy() {
        // Nothing beyond the base cleanup; handler callbacks were already removed in onPause.
        super.onDestroy();
    }
}
