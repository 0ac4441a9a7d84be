/*
 * Starts the app's third-party services, but only once a privacy consent value has been stored.
 * onCreate calls the static init with no listener, and init can be called again with a listener to
 * learn whether phone-number verification started. init installs a global RxJava error handler,
 * then sets up logging, screen-size adaptation, push, analytics, share and verification in that
 * order, and ends with per-process daemon setup. The public static fields are shared state that
 * nothing in this class writes.
 */
package com.ixberen.hud;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jpush.android.api.JPushInterface;

import com.amap.api.maps.model.LatLng;
import com.blankj.utilcode.util.Utils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.shihoo.daemon.ForegroundNotificationUtils;
import com.shihoo.daemon.watch.WatchProcessPrefHelper;
import com.ixberen.hud.activity.CarInfoActivity;
import com.ixberen.hud.bean.HisInfo;
import com.ixberen.hud.service.MainService;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.ApkHelper;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.onAdaptListener;
import me.jessyan.autosize.utils.AutoSizeLog;

public class App extends Application {

    private static final String TAG = "Application";
    /**
     * Shared static holders with no writes here. The object fields stay null and the flag stays
     * false until other code sets them.
     */
    public static HashMap<String,Long> map;
    public static boolean isCanStartWorkService = false;
    public static CarInfoActivity carInfoActivity;
    public static HisInfo.PageData.ListData hisData; //历史数据
    public static LatLng center;

    public interface InitListener {
        void init(boolean status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing null means the verification result is dropped for this startup call.
        init(null);
    }

    //初始化第三方SDK
    public static void init(InitListener initListener) {
        /***------仅同意隐私协议后才初始化下列服务-------------**/
        String isAgree = ACacheUtil.getPrivacyStatement(Utils.getApp());
        // TextUtils.isEmpty treats null and "" alike, so without consent init returns before even
        // the Rx handler is set. A later call to init after consent does the whole setup.
        if(TextUtils.isEmpty(isAgree)){
            return;
        }
        // Handles errors RxJava could not deliver to a subscriber. An UndeliverableException is
        // unwrapped and only logged, not sorted by its cause. IO and interrupt errors are dropped.
        // NullPointer, IllegalArgument and IllegalState errors go to the thread's uncaught
        // handler. Anything else is only logged.
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException) {
                e = e.getCause();
                Log.d(TAG, "UndeliverableException=" + e);
                return;
            }

            if ((e instanceof IOException)) {
                return;
            }

            if (e instanceof InterruptedException) {
                return;
            }

            if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                // If the current thread has no uncaught handler, requireNonNull itself throws a
                // NullPointerException here.
                Objects.requireNonNull(Thread.currentThread().getUncaughtExceptionHandler())
                        .uncaughtException(Thread.currentThread(), e);
                return;
            }

            if (e instanceof IllegalStateException) {
                Objects.requireNonNull(Thread.currentThread().getUncaughtExceptionHandler())
                        .uncaughtException(Thread.currentThread(), e);
                return;
            }

            Log.d(TAG, "unknown exception=" + e);
        });
        // Logging must be set up first so that the Logger call at the end of init has adapters to
        // write to.
        initLog();
        AndroidAutoSize();
        JPushInterface();
        JAnalyticsInterface();
        JShareInterface();
        JVerificationInterface(initListener);
        initDaemonEnv();

        Logger.d("APP初始化完成");
    }


    /**
     * Application.onCreate runs once per process, so the process name picks the branch. Only the
     * watch process configures anything: it records MainService as the service to keep alive and
     * sets the notification icon and text. Unknown process names do nothing.
     */
    private static void initDaemonEnv() {
        String processName = ApkHelper.getProcessName(Utils.getApp());

        if ("com.ixberen.hud".equals(processName)) {
            Logger.d("启动主进程");
        } else if ("com.ixberen.hud:work".equals(processName)) {
            Logger.d("启动了工作进程");
        } else if ("com.ixberen.hud:watch".equals(processName)) {
            WatchProcessPrefHelper.mWorkServiceClass = MainService.class;
            ForegroundNotificationUtils.setResId(R.drawable.ic_launcher);
            ForegroundNotificationUtils.setNotifyTitle("柚途");
            ForegroundNotificationUtils.setNotifyContent("柚途持续为您服务！");
            Logger.d("启动了看门狗进程");
        }
    }

    /**
     * 配置日志
     */
    private static void initLog() {
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)  // 是否显示线程信息
                .methodCount(2)       // 要显示的方法行的数量
                .methodOffset(0)      // 调用堆栈的函数偏移值
                .tag("ixberen")  // 每个日志的全局标记
                .build();
        // The disk adapter has no filter added here. The console adapter below drops everything
        // under ERROR, so Logger.d calls such as the one at the end of init never reach logcat.
        Logger.addLogAdapter(new DiskLogAdapter());

        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // 控制台只输出 ERROR 及以上级别
                return priority >= Logger.ERROR;
            }
        });

    }

    private static void JAnalyticsInterface() {
        // Debug mode follows BuildConfig.DEBUG, which is false in this build, so SDK debug output
        // is off.
        JAnalyticsInterface.setDebugMode(BuildConfig.DEBUG);
        JAnalyticsInterface.init(Utils.getApp());
        //设置开启crash的统计功能
        JAnalyticsInterface.initCrashHandler(Utils.getApp());
    }


    private static void JVerificationInterface(InitListener initListener) {
        JVerificationInterface.setDebugMode(BuildConfig.DEBUG);
        // The second argument is a timeout of 10000 passed to the SDK. The listener gets true only
        // for result code 8000; every other code reports false.
        JVerificationInterface.init(Utils.getApp(), 10000, (integer, s) -> {
            if (initListener != null) {
                initListener.init(integer == 8000);
            }
        });
    }


    private static void JShareInterface() {
        JShareInterface.setDebugMode(BuildConfig.DEBUG);
        JShareInterface.init(Utils.getApp());
    }


    private static void JPushInterface() {
        JPushInterface.setDebugMode(BuildConfig.DEBUG);
        JPushInterface.init(Utils.getApp());
    }


    private static void AndroidAutoSize() {
        // Multi-process support is set up before checkAndInit. Font scale is excluded, and the
        // adapt listener only logs the class name of each target before and after adaptation.
        AutoSize.initCompatMultiProcess(Utils.getApp());
        AutoSize.checkAndInit(Utils.getApp());
        AutoSizeConfig.getInstance()
                .setExcludeFontScale(true)
                .setOnAdaptListener(new onAdaptListener() {
                    @Override
                    public void onAdaptBefore(Object target, Activity activity) {
                        AutoSizeLog.d(String.format(Locale.ENGLISH, "%s onAdaptBefore!", target.getClass().getName()));
                    }

                    @Override
                    public void onAdaptAfter(Object target, Activity activity) {
                        AutoSizeLog.d(String.format(Locale.ENGLISH, "%s onAdaptAfter!", target.getClass().getName()));
                    }
                });
    }
}
