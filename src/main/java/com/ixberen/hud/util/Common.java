package com.ixberen.hud.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.core.text.HtmlCompat;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.aries.ui.widget.alert.UIAlertDialog;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.ixberen.hud.App;
import com.ixberen.hud.R;
import com.ixberen.hud.activity.LoginActivity;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.bean.ModifyCarPost;
import com.ixberen.hud.deviceparse.ReceiveInfo;
import com.ixberen.hud.event.CarTypeEvent;
import com.ixberen.hud.event.LogoutEvent;
import com.ixberen.hud.http.CarInfoLoader;
import com.ixberen.hud.http.RxSubscriber;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Shared helpers: texts and dialogs of the screens, login and logout, and the device-side helpers
 * (hex, settings merge, navigation log).
 */
public class Common {

    /** The privacy statement (HTML); its links are relative to the backend's base URL. */
    public static String msg = "欢迎使用柚途！我们非常重视您的个人信息和隐私保护。在使用我们的服务前，请仔细阅读"
            + "<a href=\"app/file/agreement.html\">《用户协议》</a>和<a href=\"app/file/privacy.html\">《隐私政策》</a>。"
            + "<br>为连接HUD设备、投送导航信息和同步车辆数据，我们会申请蓝牙、定位和网络权限；"
            + "手机号仅用于登录和账号安全。<br>点击“同意”即表示您已阅读并同意上述协议。";

    /** html as text whose links open in the browser (relative links against the base URL). */
    public static Spanned getClickableHtml(String html) {
        Spanned spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
        for (URLSpan span : sb.getSpans(0, sb.length(), URLSpan.class)) {
            String url = span.getURL();
            Uri uri = url.contains("://") ? Uri.parse(url) : Uri.parse(Utils.getApp().getString(R.string.base_url) + url);
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }, sb.getSpanStart(span), sb.getSpanEnd(span), sb.getSpanFlags(span));
            sb.removeSpan(span);
        }
        return sb;
    }

    /** Opens the one-click login page. */
    public static void loginAuth(Context context, VerifyListener listener) {
        JVerificationInterface.loginAuth(context, listener);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A confirmation dialog: ok runs sure, 取消 runs cancel (may be null); either closes it. */
    private static void confirm(Context c, String title, String message, String ok,
                                DialogInterface.OnClickListener sure, DialogInterface.OnClickListener cancel) {
        new UIAlertDialog.DividerIOSBuilder(c).setTitle(title).setMessage(message)
                .setPositiveButton(ok, sure).setNegativeButton("取消", cancel).create().show();
    }

    public static void showWxUnbindDialog(Context c, DialogInterface.OnClickListener sure) {
        confirm(c, "解绑微信", "解绑后将不能再用微信登录，确定解绑吗？", "解绑", sure, null);
    }

    /** First confirmation of the account deletion. */
    public static void showCancelDialog(Context c, DialogInterface.OnClickListener sure) {
        confirm(c, "注销账号", "注销后账号的车辆和设备数据将被删除，确定注销吗？", "注销", sure, null);
    }

    /** Confirmation of closing the OBD box. */
    public static void showCancelDialog(Context c, DialogInterface.OnClickListener sure, DialogInterface.OnClickListener cancel) {
        confirm(c, "关闭OBD数据盒", "关闭后将不再显示OBD数据，确定关闭吗？", "关闭", sure, cancel);
    }

    /** Second confirmation of the account deletion. */
    public static void showCancelTowDialog(Context c, DialogInterface.OnClickListener sure) {
        confirm(c, "再次确认", "账号注销后无法恢复，确定继续注销吗？", "确定注销", sure, null);
    }

    public static void showLogoutDialog(Context c, DialogInterface.OnClickListener sure) {
        confirm(c, "退出登录", "确定退出当前账号吗？", "退出", sure, null);
    }

    /** Confirmation of connecting (opening) the OBD box. */
    public static void showSureDialog(Context c, DialogInterface.OnClickListener sure, DialogInterface.OnClickListener cancel) {
        confirm(c, "连接OBD数据盒", "确定连接OBD数据盒吗？", "连接", sure, cancel);
    }

    /** Deletes the car after a confirmation, drops it from the cached list and closes the car screens. */
    public static void showDeleteCarDialog(Activity activity, CarInfoLoader loader, int carid) {
        confirm(activity, "删除车辆", "确定删除这辆车吗？", "删除", (dialog, which) ->
                loader.deleteCar(carid).subscribe(new RxSubscriber<String>(activity, "删除车辆中") {
                    @Override
                    public void onNext(String s) {
                        ToastUtils.showShort("删除成功");
                        List<CarDeviceInfo> list = ACacheUtil.getCarDeviceInfoList(activity);
                        if (list != null) {
                            for (Iterator<CarDeviceInfo> it = list.iterator(); it.hasNext(); ) {
                                if (it.next().getCarInfo().getCarid() == carid) it.remove();
                            }
                            ACacheUtil.setCarDeviceInfoList(activity, list);
                        }
                        if (App.carInfoActivity != null) App.carInfoActivity.finish();
                        activity.finish();
                    }
                }), null);
    }

    /** Clears token and user, tells the screens (LogoutEvent) and opens the login screen. */
    public static void logout() {
        ACacheUtil.setToken("", Utils.getApp());
        ACacheUtil.removeLoginUserInfo(Utils.getApp());
        EventBus.getDefault().post(new LogoutEvent());
        Utils.getApp().startActivity(new Intent(Utils.getApp(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The modify request: plate split after its first character; the car's type unless a new one was picked. */
    public static ModifyCarPost getModifyCarPost(CarTypeEvent event, CarDeviceInfo info, String plate, String typeName) {
        CarDeviceInfo.CarInfo car = info.getCarInfo();
        int typeId = event == null ? car.getTypeInfo().getId() : event.getChild2().getId();
        return new ModifyCarPost(car.getCarid(), plate.substring(0, 1), plate.substring(1), typeId, typeName);
    }

    private static final Gson GSON = new Gson();
    /** The open navigation log, null when none is open. */
    private static Writer naviLog;

    /** Upper-case hex without separators; "" for null. */
    public static String bytesToHexString(byte[] bytes) {
        return ConvertUtils.bytes2HexString(bytes);
    }

    /** JSON of o, for logs. */
    public static String toString(Object o) {
        try {
            return GSON.toJson(o);
        } catch (Exception e) {
            return String.valueOf(o);
        }
    }

    /**
     * Merges a status reply (type 1), a report (type 2: dataValid) or a settings packet (type 6)
     * into the cached Setting of its sn; only the fields the packet carries change.
     */
    public static synchronized void parseSetting(ReceiveInfo info) {
        int type = info.getType();
        if (type != 1 && type != 2 && type != 6 || type == 1 && info.getStatus() == null) {
            return;
        }
        int sn = info.getHeader().getSn();
        ReceiveInfo.Status.Setting setting = ACacheUtil.getSetting(sn, Utils.getApp());
        if (type == 6) {
            setting = info.getSetting();
        } else {
            if (setting == null) {
                setting = new ReceiveInfo.Status.Setting();
            }
            ReceiveInfo.Status.SubDeviceSetting sub = setting.getSubDeviceSetting();
            if (type == 2) {
                sub.setDataValid(info.getReport().getDataValid());
            } else {
                ReceiveInfo.Status.Setting in = info.getStatus().getSetting();
                ReceiveInfo.Status.SubDeviceSetting inSub = in.getSubDeviceSetting();
                switch (info.getStatus().getType()) {
                    case 0x13:
                        setting.setPriority(in.getPriority());
                        break;
                    case 0x20:
                        sub.setScan(inSub.getScan());
                        setting.setModels(in.getModels());
                        break;
                    case 0x31:
                        sub.setSpeedOffset1(inSub.getSpeedOffset1());
                        sub.setDisplacement(inSub.getDisplacement());
                        sub.setGasolineDensity(inSub.getGasolineDensity());
                        break;
                }
            }
        }
        ACacheUtil.saveSetting(setting, sn, Utils.getApp());
    }

    /** Opens a new navigation log, files/navi/<time>.log (closing any open one). */
    public static synchronized void saveLogStart() {
        saveLogEnd();
        File dir = new File(Utils.getApp().getFilesDir(), "navi");
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".log";
        try {
            naviLog = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.e(e, "navi log");
        }
    }

    /** Appends a timestamped line while a navigation log is open. */
    public static synchronized void saveLog(String text) {
        if (naviLog == null) {
            return;
        }
        try {
            naviLog.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + text + "\n");
            naviLog.flush();
        } catch (IOException e) {
            Logger.e(e, "navi log");
        }
    }

    public static synchronized void saveLogEnd() {
        if (naviLog == null) {
            return;
        }
        try {
            naviLog.close();
        } catch (IOException e) {
            Logger.e(e, "navi log");
        }
        naviLog = null;
    }
}
