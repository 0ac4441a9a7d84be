/*
 * Base class for Robolectric tests that need a logged-in user. Before each test it starts
 * BackendServer on the port in the base_url string. It then asks for a code for PHONE, logs in
 * with the code the server recorded in CODES, and caches the returned msg as the token along with
 * the user info. Subclasses open screens through open or next, which record each controller so end
 * can destroy them before the server stops. Asynchronous results are awaited by until, so get,
 * press and the subclasses' waits all share its limit of 500 tries of 10 ms.
 */
package com.ixberen.hud.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.LoginUserInfo;
import com.ixberen.hud.http.UserInfoLoader;
import com.ixberen.hud.util.ACacheUtil;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Shared setup: the backend on the base URL's port, a user logged in by phone (token and user cached). */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggedInCase {
    /**
     * Phone number used for the login; subclasses compare displayed numbers against it.
     */
    static final String PHONE = "13800000001";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every activity built through open, in creation order; end destroys them and
     * resume searches them.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void login() throws Exception {
        Utils.init(app);
        // The server listens on the same port that the app's base_url points at, so app requests
        // reach it without changing the URL.
        BackendServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        UserInfoLoader u = new UserInfoLoader(PublishSubject.create());
        get(u.getCode(PHONE));
        // The token is taken from the response's msg field. If get returned an error instead of a
        // LoginUserInfo, the cast throws and setup fails.
        LoginUserInfo info = (LoginUserInfo) get(u.phoneLogin(PHONE, BackendServer.CODES.get(PHONE), null));
        ACacheUtil.setToken(info.getMsg(), app);
        ACacheUtil.setLoginUserInfo(app, info);
    }

    @After
    public void end() {
        // JUnit builds a new instance per test, so this list holds only this test's controllers.
        for (ActivityController<?> c : open) c.destroy();
        BackendServer.stop();
    }

    /**
     * Polls c up to 500 times, sleeping 10 ms and then running everything queued on the main
     * looper, so callbacks posted from other threads get delivered. After about 5 seconds it
     * returns without failing and leaves the check to the caller's assertion.
     */
    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for the first value or error, whichever arrives, and returns it; callers tell the two
     * apart by type. A completion with no value leaves r[0] null, so it returns null after the
     * until limit.
     */
    static Object get(Observable<?> o) throws InterruptedException {
        // One-element array so the lambdas can store the result.
        Object[] r = {null};
        o.subscribe(v -> r[0] = v, e -> r[0] = e);
        until(() -> r[0] != null);
        return r[0];
    }

    /**
     * Builds and fully sets up the activity named by the intent's component, so the intent must
     * carry an explicit component. The unchecked cast relies on the caller's expected type.
     */
    @SuppressWarnings("unchecked")
    <A extends Activity> A open(Intent i) throws Exception {
        ActivityController<?> c = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                .asSubclass(Activity.class), i).setup();
        open.add(c);
        return (A) c.get();
    }

    <A extends Activity> A next() throws Exception {
        // Takes the next intent the app started, removing it from Robolectric's queue, and opens
        // that activity.
        return open(shadowOf(app).getNextStartedActivity());
    }

    void resume(Activity a) {
        // Pausing then resuming the matching controller runs a's onResume again; activities not
        // opened through open are left alone.
        for (ActivityController<?> c : open) if (c.get() == a) c.pause().resume();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs any work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown; otherwise reads the toast view's
        // android.R.id.message text.
        return t == null ? null : ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits until the latest alert dialog is showing with a positive button labelled text, then
     * clicks it. If that never happens, b[0] may be null and the click throws.
     */
    static void press(String text) throws InterruptedException {
        Button[] b = {null};
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            b[0] = d == null || !d.isShowing() ? null : d.getButton(AlertDialog.BUTTON_POSITIVE);
            return b[0] != null && text.contentEquals(b[0].getText());
        });
        b[0].performClick();
    }
}
