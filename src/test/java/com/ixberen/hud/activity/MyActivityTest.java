/*
 * Tests the profile screen MyActivity on top of the logged-in session. It covers the shown profile
 * and version state, the update flow through the unknown-sources permission to the install intent,
 * binding and unbinding WeChat, account deletion and logout, the privacy link, changing the phone
 * number, and feedback. Each test drives the UI, waits with until for server replies, and then
 * checks the screen and what ACacheUtil or the backend holds afterwards.
 */
package com.ixberen.hud.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;

import cn.jiguang.share.android.api.JShareInterface;

import com.aries.ui.widget.alert.UIAlertDialog;
import com.google.gson.Gson;
import com.ixberen.hud.MainActivity;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.VersionInfo;
import com.ixberen.hud.http.ApiException;
import com.ixberen.hud.http.CarInfoLoader;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.NewVersionUtil;

import io.reactivex.subjects.PublishSubject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

public class MyActivityTest extends LoggedInCase {

    // Profile, version state, update row (download, install permission, install)
    @Test
    public void profileVersionAndUpdate() throws Exception {
        MyActivity a = open(new Intent(app, MyActivity.class));
        // The new-version label is filled only when the version request returns, so the test waits
        // for it before reading all five fields.
        until(() -> text(a, R.id.tv_version_new).length() > 0);
        assertEquals("未绑定微信|" + PHONE + "|未绑定|Version 1.2.0|有新版本(V1.2.1)", text(a, R.id.tv_nick) + "|"
                + text(a, R.id.tv_phone) + "|" + text(a, R.id.tv_wx) + "|" + text(a, R.id.tv_version) + "|" + text(a, R.id.tv_version_new));
        // Caching version info whose name matches the installed 1.2.0 and then resuming switches
        // the label to the latest-version text.
        ACacheUtil.setVersion(app, new Gson().fromJson("{apkVersion:{versionCode:18,versionName:'1.2.0'}}", VersionInfo.class));
        resume(a);
        assertEquals("最新版本", text(a, R.id.tv_version_new));
        click(a, R.id.rl_5);
        press("更新");
        // Without install permission the update first asks for it: the unknown-sources settings
        // screen is started for result with UNKNOWN_CODE.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent perm = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());
        assertEquals(NewVersionUtil.UNKNOWN_CODE, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // Granting the permission and delivering RESULT_OK for that request lets the flow go on to
        // an install intent with the APK MIME type.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(a).receiveResult(perm, Activity.RESULT_OK, null);
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    // Bind, then unbind WeChat; the screen shows the returned user
    @Test
    public void bindAndUnbindWechat() throws Exception {
        MyActivity a = open(new Intent(app, MyActivity.class));
        JShareInterface.init(app);
        // With no WeChat package installed, tapping the bind row only shows an unsupported toast.
        click(a, R.id.rl_4);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("不支持微信登录！", ShadowToast.getTextOfLatestToast());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Registering a package under the WeChat name and setting ANDROID_ID lets the second tap
        // go through to binding.
        shadowOf(app.getPackageManager()).installPackage(wx);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "abc");
        click(a, R.id.rl_4);
        until(() -> text(a, R.id.tv_wx).equals("已绑定"));
        assertEquals("已绑定", text(a, R.id.tv_wx));
        assertTrue(text(a, R.id.tv_nick).startsWith("微信用户"));
        // Tapping the row while bound asks to confirm the unbind; afterwards the cached user has
        // no unionid.
        click(a, R.id.rl_4);
        press("解绑");
        until(() -> text(a, R.id.tv_wx).equals("未绑定"));
        assertEquals("未绑定微信|未绑定", text(a, R.id.tv_nick) + "|" + text(a, R.id.tv_wx));
        assertNull(ACacheUtil.getLoginUserInfo(app).getUser().getUnionid());
    }

    // Delete account (two confirmations), then log out (one confirmation)
    @Test
    public void deleteAccountAndLogout() throws Exception {
        MainActivity m = open(new Intent(app, MainActivity.class));
        click(m, R.id.btn_my);
        MyActivity a = next();
        click(a, R.id.rl_8);
        // Deletion needs two confirmations with differently labelled buttons, and press waits for
        // each dialog in turn.
        press("注销");
        press("确定注销");
        // Deleting finishes MainActivity and starts LoginActivity. The old token then gets a 401,
        // which get returns as an ApiException.
        until(m::isFinishing);
        assertTrue(m.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Object e = get(new CarInfoLoader(PublishSubject.create()).carList());
        assertEquals(401, ((ApiException) e).getCode());
        // Logout is still reachable on the open MyActivity; it leaves the token as an empty
        // string, not null, and removes the cached user.
        click(a, R.id.tv_logout);
        press("退出");
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ACacheUtil.getToken(app));
        assertNull(ACacheUtil.getLoginUserInfo(app));
    }

    // Privacy statement, change phone, feedback
    @Test
    public void privacyPhoneAndFeedback() throws Exception {
        MyActivity a = open(new Intent(app, MyActivity.class));
        click(a, R.id.rl_6);
        UIAlertDialog d = (UIAlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Spanned msg = (Spanned) d.getMessage().getText();
        // Clicks the first clickable span in the privacy dialog message, which must start a view
        // of the agreement page under base_url.
        msg.getSpans(0, msg.length(), ClickableSpan.class)[0].onClick(d.getMessage());
        assertEquals(app.getString(R.string.base_url) + "app/file/agreement.html", shadowOf(app).getNextStartedActivity().getDataString());
        click(a, R.id.rl_6);
        // A second tap must show the same dialog instance, not build a new one.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());

        String phone = "13900000002";
        click(a, R.id.rl_3);
        ExPhoneActivity p = next();
        ((EditText) p.findViewById(R.id.et_phone)).setText(phone);
        click(p, R.id.btn_code);
        // Waits until the server has recorded a code for the new number, then types it in as a
        // user would.
        until(() -> BackendServer.CODES.containsKey(phone));
        ((EditText) p.findViewById(R.id.et_code)).setText(BackendServer.CODES.get(phone));
        click(p, R.id.btn_login);
        until(p::isFinishing);
        // Resuming MyActivity makes it show the changed number.
        resume(a);
        assertEquals(phone, text(a, R.id.tv_phone));

        click(a, R.id.rl_7);
        FeedbackActivity f = next();
        EditText content = f.findViewById(R.id.et_content);
        // Whitespace-only feedback is rejected the same way as empty feedback.
        content.setText("  ");
        click(f, R.id.btn_commit);
        assertEquals("请输入反馈内容", toast());
        content.setText("导航很好用");
        click(f, R.id.btn_commit);
        until(f::isFinishing);
        assertEquals("提交成功", toast());
    }
}
