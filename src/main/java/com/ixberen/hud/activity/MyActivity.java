/*
 * Shows the signed-in user's profile screen: avatar, nickname, phone, Wechat binding state and app
 * version. It also offers the account actions. Profile data is read from the login cache each time
 * the screen resumes, and is re-rendered after a bind or unbind returns new login info. The
 * version label uses a cached VersionInfo and only asks CarInfoLoader for one when none is cached.
 * Rows open other screens, bind or unbind Wechat through JShare authorization and UserInfoLoader,
 * run a version check, or show privacy text. Other rows confirm account deletion or logout through
 * Common dialogs.
 */
package com.ixberen.hud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.wechat.Wechat;

import com.aries.ui.widget.alert.UIAlertDialog;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.orhanobut.logger.Logger;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.LoginUserInfo;
import com.ixberen.hud.bean.VersionInfo;
import com.ixberen.hud.event.LogoutEvent;
import com.ixberen.hud.http.CarInfoLoader;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.http.UserInfoLoader;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.Common;
import com.ixberen.hud.util.NewVersionUtil;
import com.ixberen.hud.widget.GlideRoundTransform;

import org.greenrobot.eventbus.EventBus;

public class MyActivity extends BaseActivity {

    @BindView(R.id.iv_header)
    ImageView ivHeader;
    @BindView(R.id.tv_nick)
    TextView tvNick;
    @BindView(R.id.tv_phone)
    TextView tvPhone;
    @BindView(R.id.tv_wx)
    TextView tvWx;
    @BindView(R.id.tv_version)
    TextView tvVersion;
    @BindView(R.id.tv_version_new)
    TextView tvVersionNew;
    /**
     * Created on the first tap of the version row; onActivityResult calls into the same instance.
     */
    private NewVersionUtil newVersionUtil;
    /**
     * Held so a second tap while the privacy dialog is showing does not open another one.
     */
    private UIAlertDialog uiAlertDialog ;

    /**
     * Set only by bindData when cached login info exists; the Wechat row does nothing while it is
     * null.
     */
    private LoginUserInfo.User user;
    UserInfoLoader userInfoLoader;
    private CarInfoLoader carInfoLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my);
        ButterKnife.bind(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both loaders are built once with the activity's lifecycle subject and reused by every
        // request below.
        carInfoLoader = new CarInfoLoader(getLifeSubject());
        userInfoLoader = new UserInfoLoader(getLifeSubject());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so edits made on other screens (such as the phone screen) appear
        // when the user returns.
        bindData();

        getNewVersion();
    }

    /**
     * Prefers the cached VersionInfo. A network fetch happens only when there is no cache entry or
     * it has no APK data. The cache is written only when the response contains APK data. Either
     * path compares the remote versionCode with the installed one: with a remote 12 and an
     * installed 11, the label shows the new version name; with 11 and 11, it shows the
     * latest-version text.
     */
    private void getNewVersion() {
        VersionInfo versionInfo = ACacheUtil.getVersion(Utils.getApp());
        if (versionInfo == null || versionInfo.getApkVersion() == null){
            carInfoLoader.newVersion()
                    .subscribe(new RxSubscriber<VersionInfo>() {
                        @Override
                        public void onNext(VersionInfo v) {
                            VersionInfo.ApkVersionData apkVersion = v.getApkVersion();

                            if (apkVersion != null) {
                                ACacheUtil.setVersion(Utils.getApp(), v);

                                if (apkVersion.getVersionCode() > AppUtils.getAppVersionCode()) {
                                    tvVersionNew.setText("有新版本(V" + apkVersion.getVersionName() + ")");
                                } else {
                                    tvVersionNew.setText("最新版本");
                                }
                            }
                        }
                    });

        }else {
            VersionInfo.ApkVersionData apkVersion = versionInfo.getApkVersion();
            if (apkVersion.getVersionCode() > AppUtils.getAppVersionCode()) {
                tvVersionNew.setText("有新版本(V" + apkVersion.getVersionName() + ")");
            } else {
                tvVersionNew.setText("最新版本");
            }

        }

    }

    /**
     * 绑定视图
     */
    final void bindData() {
        // 判断用户数据是否存在
        LoginUserInfo loginUserInfo = ACacheUtil.getLoginUserInfo(this);
        // Fallback avatar, used when there is no cached user or the user has no unionid.
        Integer defaultAvatarIcon = R.drawable.ic_launcher;
        if (loginUserInfo != null) {
            // 解析用户数据
            user = loginUserInfo.getUser();
            // The remote avatar is loaded only for users with a unionid; other users get the
            // default icon.
            if (TextUtils.isEmpty(user.getUnionid())) {
                Glide.with(this).load(defaultAvatarIcon)
                        .apply(new RequestOptions().transform(new GlideRoundTransform(72)))
                        .into(ivHeader);
            } else {
                Glide.with(this).load(user.getAvatar())
                        .apply(new RequestOptions().transform(new GlideRoundTransform(72)))
                        .into(ivHeader);
            }
            // An empty nickname shows the not-bound-to-Wechat text instead of a blank.
            if (!TextUtils.isEmpty(user.getNickname())) {
                tvNick.setText(user.getNickname());
            } else {
                tvNick.setText("未绑定微信");
            }
            tvPhone.setText(user.getMobile());
            // Binding state is decided only by whether the unionid is empty.
            if (!TextUtils.isEmpty(user.getUnionid())) {
                tvWx.setText("已绑定");
            } else {
                tvWx.setText("未绑定");
            }
        } else
            Glide.with(this).load(defaultAvatarIcon)
                    .apply(new RequestOptions().transform(new GlideRoundTransform(72)))
                    .into(ivHeader);
        // Set on both branches, including when no user is cached.
        tvVersion.setText("Version " + AppUtils.getAppVersionName());
    }

    /**
     * Adds nothing beyond the superclass; no listeners are registered here that need releasing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One handler for all profile rows plus logout; the ids are wired by ButterKnife.
     */
    @OnClick({R.id.rl_3, R.id.rl_4, R.id.rl_5, R.id.rl_6, R.id.rl_7, R.id.rl_8,
    R.id.rl_1,R.id.rl_2,R.id.tv_logout})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_3:
                startActivity(new Intent(this,ExPhoneActivity.class));
                break;
            case R.id.rl_4:
                // Without cached user data there is no unionid to decide between binding and
                // unbinding.
                if (user == null) return;
                // A non-empty unionid means the account is bound, so the row offers unbinding;
                // otherwise it starts the bind flow.
                if (!TextUtils.isEmpty(user.getUnionid())) {
                    Common.showWxUnbindDialog(this, (dialog, which) -> {
                        userInfoLoader.unbindWx("mimimi")
                                .subscribe(new RxSubscriber<LoginUserInfo>(MyActivity.this, "解绑微信中") {
                                    @Override
                                    public void onNext(LoginUserInfo loginUserInfo) {
                                        ToastUtils.showShort("解绑成功");
                                        // The server's reply replaces the cached login info before
                                        // bindData redraws, so the row switches to unbound.
                                        ACacheUtil.setLoginUserInfo(MyActivity.this, loginUserInfo);
                                        bindData();
                                    }
                                });
                    });
                }else {
                    wxLogin();
                }
                break;
            case R.id.rl_5:
                // Lazily created so onActivityResult can call checkNew again on the same object.
                if (newVersionUtil == null) newVersionUtil = new NewVersionUtil(this);
                newVersionUtil.checkNew();
                break;
            case R.id.rl_6:
                showPrivacyStatement();
                break;

            case R.id.rl_7:
                startActivity(new Intent(MyActivity.this, FeedbackActivity.class));
                break;
            case R.id.rl_8:
                // Deletion needs two confirmations in a row; the request is sent only from the
                // second dialog's callback.
                Common.showCancelDialog(MyActivity.this, (dialog, which) -> {

                    Common.showCancelTowDialog(MyActivity.this,  (dialog1, which1) -> {
                        userInfoLoader.delete()
                                .subscribe(new RxSubscriber<String>(MyActivity.this, "注销账号中") {
                                    @Override
                                    public void onNext(String s) {
                                        // 退出到登录界面
                                        Utils.getApp().startActivity(new Intent(Utils.getApp(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        // Posted after the login screen is launched, for any
                                        // subscribers that react to logout.
                                        EventBus.getDefault().post(new LogoutEvent());

                                        ToastUtils.showShort("注销成功");
                                    }
                                });
                    });
                });
                break;
            case R.id.tv_logout:
                Common.showLogoutDialog(MyActivity.this, (dialog, which) -> {

                    // Runs only after the user confirms in the logout dialog.
                    Common.logout();
                });
                break;
        }
    }

    /**
     * Checks that Wechat authorization is supported before calling JShare; otherwise it only shows
     * a toast.
     */
    private void wxLogin() {
        if (JShareInterface.isSupportAuthorize(Wechat.Name)){
            JShareInterface.authorize(Wechat.Name, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int action, BaseResponseInfo data) {
                    Logger.d("onComplete:"+platform+",action:"+action+",data:"+data);
                    // 1: authorization action
                    if (action == 1) {
                        // Only an AccessTokenInfo carries the token and openid that the bind
                        // request needs; any other data is ignored.
                        if (data instanceof AccessTokenInfo) {
                            AccessTokenInfo token = (AccessTokenInfo) data;
                            String secret = token.getToken();
                            long expiration = token.getExpiresIn();
                            String openid = token.getOpenid();

                            Logger.d("openid:"+openid+",expiration:"+expiration);

                            // Moves the bind request onto the UI thread before the subscriber,
                            // which takes this activity and a progress label, is created, and
                            // before bindData touches views.
                            runOnUiThread(() -> {
                                userInfoLoader.bindWx(openid, secret)
                                        .subscribe(new RxSubscriber<LoginUserInfo>(MyActivity.this, "绑定微信中") {
                                            @Override
                                            public void onNext(LoginUserInfo loginUserInfo) {
                                                ToastUtils.showShort("绑定成功");
                                                // Same cache-then-redraw order as unbind, so the row
                                                // switches to the bound state.
                                                ACacheUtil.setLoginUserInfo(MyActivity.this, loginUserInfo);
                                                bindData();
                                            }
                                        });
                            });
                        }
                    }
                }

                @Override
                public void onError(Platform platform, int action, int errorCode, Throwable error) {
                    Logger.d("onError:"+platform+",action:"+action+",error:"+error);
                    // Only failures of the authorization action are reported to the user; other
                    // actions are just logged.
                    if (action == 1)
                        Toast.makeText(MyActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    Logger.d("onCancel:"+platform+",action:"+action);
                    // As with errors, only a cancelled authorization shows a toast.
                    if (action == 1)
                        Toast.makeText(MyActivity.this, "取消授权", Toast.LENGTH_SHORT).show();
                }
            });
        }else {
            Toast.makeText(this,"不支持微信登录！", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to a successful result carrying NewVersionUtil's request code, and resumes
        // the version check.
        if (resultCode == RESULT_OK) {
            if (requestCode == NewVersionUtil.UNKNOWN_CODE) {
                newVersionUtil.checkNew();
            }
        }
    }
    private void showPrivacyStatement() {
        // Returns early while the dialog is already on screen, so repeated taps show one dialog.
        if (uiAlertDialog!= null && uiAlertDialog.isShowing()){
            return;
        }
        // The message is Common.msg turned into clickable HTML; the neutral button only closes the
        // dialog.
        uiAlertDialog = new UIAlertDialog.DividerIOSBuilder(this)
                .setTitle("隐私保护指引")
                .setTitleTextSize(20)
                .setTitleTextColor(Color.BLACK)
                .setNeutralButtonTextColor(ContextCompat.getColor(this, R.color.ne_color1))
                .setMessage(Common.getClickableHtml(Common.msg))
                .setNeutralButton("同意", (dialog, which) -> {})
                .create();
        // Without LinkMovementMethod, the links in the message text would display but not respond
        // to taps.
        uiAlertDialog.getMessage().setMovementMethod(LinkMovementMethod.getInstance());
        uiAlertDialog.show();
    }

}
