/*
 * Keeps process-wide state for the app. onCreate stores the instance in a static field, so
 * getAppContext, getContext, getDeviceUUID and getDownloadManager work only after the application
 * has been created. A lifecycle callback adds each activity when it is created and drops it when
 * it is destroyed, which gives exit the list of open screens to finish before the process is
 * killed. The login user, the main screen and the download scheduler are plain static slots that
 * other code sets and reads; only a new set call or the end of the process replaces them.
 */
package com.example.arcgis;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.example.arcgis.bean.OffLineUserData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 全局应用对象：保存登录用户、当前界面和下载任务
 */
public class AppController extends Application {
    private static AppController sInstance;
    private static OffLineUserData.User sLoginUser;
    private static Activity sCurrentActivity;
    private static Activity sMainActivity;
    private static Activity sMineActivity;
    private static ScheduledExecutorService sDownloadSchedule;
    /**
     * Activities that have been created and not yet destroyed, in creation order; only the
     * lifecycle callbacks and exit touch it.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                mActivities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
        });
    }

    public static AppController getAppContext() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    /**
     * 关闭所有界面并结束进程
     */
    public void exit() {
        // Iterates over a copy, so removals by onActivityDestroyed cannot change the list while it
        // is being walked.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
        // Killing the process also drops every static field here, including the login user.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static OffLineUserData.User getLoginUser() {
        return sLoginUser;
    }

    public static void setLoginUser(OffLineUserData.User user) {
        sLoginUser = user;
    }

    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = activity;
    }

    public static Activity getMainActivity() {
        return sMainActivity;
    }

    public static void setMainActivity(Activity activity) {
        sMainActivity = activity;
    }

    public static void setMineActivity(Activity activity) {
        sMineActivity = activity;
    }

    /**
     * 设备编号，与“我的”界面设备编号对话框的生成方式相同
     */
    public static String getDeviceUUID() {
        final TelephonyManager tm = (TelephonyManager) sInstance.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below never see null and a missing value still yields a fixed UUID.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(sInstance.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The Android ID hash fills the high 64 bits. The device ID hash is shifted into the upper
        // half of the low 64 bits and OR'd with the SIM serial hash, so the same three values
        // always give the same string.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public static DownloadManager getDownloadManager() {
        return (DownloadManager) sInstance.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static ScheduledExecutorService getDownloadSchedule() {
        return sDownloadSchedule;
    }

    public static void setDownloadSchedule(ScheduledExecutorService schedule) {
        sDownloadSchedule = schedule;
    }
}
