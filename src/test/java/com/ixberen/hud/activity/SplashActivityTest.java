/*
 * Tests the launch path before any login: SplashActivity's privacy dialog and routing by consent
 * and token, App.init holding back third-party setup until consent, one-click and WeChat login,
 * and how a backend error reaches the user. Each test starts BackendServer on the base_url port
 * and deletes the files in filesDir/cache first. Waits mix idle, which advances the main looper's
 * clock without real time passing, with await, which sleeps in real time for network work on other
 * threads for up to about 10 seconds.
 */
package com.ixberen.hud.activity;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixberen.hud.App;
import com.ixberen.hud.MainActivity;
import com.ixberen.hud.R;
import com.ixberen.hud.util.ACacheUtil;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        com.blankj.utilcode.util.Utils.init(app);
        port = Uri.parse(app.getString(R.string.base_url)).getPort();
        BackendServer.start(port);
        // listFiles returns null when the directory doesn't exist yet, and the loop condition
        // covers that.
        File[] fs = new File(app.getFilesDir(), "cache").listFiles();
        for (int i = 0; fs != null && i < fs.length; i++) fs[i].delete();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    private static void idle(int ms) {
        // Moves the paused main looper's clock forward by ms and runs whatever becomes due, so
        // delayed posts fire without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier c) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms real sleep plus an idle, about 10 seconds in all; it
        // returns without failing when time runs out.
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static String next(Activity a) {
        // Consumes the next started intent of a, so a second call sees the one after it.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Builds SplashActivity from the app's launcher intent, as a real launch would, then lets 50
     * ms of main-looper time pass.
     */
    private SplashActivity splash() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle(50);
        return a;
    }

    private static View find(String text) {
        // Searches the latest dialog, so a dialog must already be showing.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; returns null when
     * nothing matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Sets up a user who has already consented: stores the consent, runs App.init with no
     * callback, and gives the device a line number that one-click login can read.
     */
    private void consented() {
        ACacheUtil.setPrivacyStatement(app);
        App.init(null);
        idle(0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800138000");
    }

    /**
     * Runs App.init with a callback that records its argument, then creates a SplashActivity so
     * the returned metrics reflect any density setup that init did.
     */
    private DisplayMetrics init(Boolean[] result) {
        App.init(s -> result[0] = s);
        idle(0);
        return Robolectric.buildActivity(SplashActivity.class).create().get().getResources().getDisplayMetrics();
    }

    @Test // No third-party set-up before the privacy consent, all of it after
    public void appInitOnlyAfterConsent() {
        // Clears any error handler left by an earlier test, so the null check below means App.init
        // did not install one.
        RxJavaPlugins.reset();
        Boolean[] result = {null};
        DisplayMetrics dm = init(result);
        // Before consent the callback never runs, so result[0] stays null.
        assertNull(result[0]);
        assertNull(RxJavaPlugins.getErrorHandler());
        // Before consent the density is not scaled to a width of 360 units; after consent it is,
        // so density equals widthPixels / 360, for example 1080 px gives 3.0.
        assertNotEquals(dm.widthPixels / 360f, dm.density, 1e-3f);
        ACacheUtil.setPrivacyStatement(app);
        dm = init(result);
        assertTrue(result[0]);
        assertNotNull(RxJavaPlugins.getErrorHandler());
        assertEquals(dm.widthPixels / 360f, dm.density, 1e-3f);
    }

    @Test
    public void routesByConsentAndToken() {
        SplashActivity a = splash();
        assertNotNull(find("隐私保护指引"));
        // The negative button declines the privacy terms and closes the splash.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());
        a = splash();
        // The neutral button accepts: consent is stored as "1", and with no token the splash moves
        // on to PhoneActivity once 50 ms more have passed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals("1", ACacheUtil.getPrivacyStatement(app));
        idle(50);
        assertEquals(PhoneActivity.class.getName(), next(a));
        // With a cached token the splash goes straight to MainActivity and finishes.
        ACacheUtil.setToken("t-1", app);
        a = splash();
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test // One-click login; a failed one (backend down) closes the splash
    public void oneClickLogin() throws Exception {
        consented();
        // With the server stopped, one-click login fails and the splash closes without starting
        // another screen.
        BackendServer.stop();
        SplashActivity a = splash();
        find("一键登录").performClick();
        await(a::isFinishing);
        assertTrue(a.isFinishing());
        assertNull(next(a));
        BackendServer.start(port);
        SplashActivity b = splash();
        find("一键登录").performClick();
        await(b::isFinishing);
        assertEquals(MainActivity.class.getName(), next(b));
        // The token the backend issued starts with t-, and the user's mobile is the line number
        // set in consented.
        assertTrue(ACacheUtil.getToken(app).startsWith("t-"));
        assertEquals("13800138000", ACacheUtil.getLoginUserInfo(app).getUser().getMobile());
    }

    /**
     * Clicks the sibling just before the other-number text in the same parent, which is the
     * position the test relies on for the WeChat entry.
     */
    private static void clickWx() {
        View t = find("其它手机号登录");
        ViewGroup p = (ViewGroup) t.getParent();
        p.getChildAt(p.indexOfChild(t) - 1).performClick();
    }

    @Test
    public void wechatLogin() throws Exception {
        consented();
        SplashActivity a = splash();
        clickWx();
        // Without the WeChat package the tap only shows a toast, and the splash closes.
        assertEquals("不支持微信登录！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wx);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        SplashActivity b = splash();
        clickWx();
        await(() -> shadowOf(b).peekNextStartedActivity() != null);
        Intent i = shadowOf(b).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), i.getComponent().getClassName());
        // The unionid is passed on to PhoneActivity, and the expected value carries the ANDROID_ID
        // set above.
        assertEquals("wx-abc", i.getStringExtra("unionid"));
    }

    @Test // loaders: a non-zero code reaches onError(ApiException), its msg is toasted, the loading dialog closes
    public void backendErrorIsToasted() throws Exception {
        // No code was requested for this number, so logging in with 000000 is rejected.
        PhoneActivity a = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_phone)).setText("13800138000");
        ((EditText) a.findViewById(R.id.et_code)).setText("000000");
        a.findViewById(R.id.btn_login).performClick();
        // The loading dialog shows at once on click and must close when the error arrives.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        await(() -> !d.isShowing());
        assertFalse(d.isShowing());
        assertEquals("验证码错误", ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
        // A rejected login leaves the token null, not empty, and starts no activity.
        assertNull(ACacheUtil.getToken(app));
        assertNull(next(a));
    }
}
