/*
 * Reports device facts: phone or tablet class from the screen-size configuration, and whether the
 * screen is tall enough to count as full-screen. It also builds an identifier from build
 * properties and fetches the App Set ID from Google Play services, either into a cache or through
 * a callback. Every method reads the application object that is taken from ModuleProvider when the
 * class loads, so that provider must be ready before this class is first used.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.appset.AppSet;
import com.fenvabex.MyApplication;
import com.fenvabex.modules.ModuleProvider;

import java.util.UUID;

public class DeviceUtils {

    /**
     * Cache for the synchronous App Set lookup; it stays empty until an asynchronous fetch from
     * that method succeeds.
     */
    private static String deviceId = "";
    private static MyApplication application = ModuleProvider.get().application;

    /**
     * 设备类型：手机或平板。
     */
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_PAD = 2;

    public static int getDeviceType() {
        // The LARGE and XLARGE size buckets count as tablets, while SMALL, NORMAL and an undefined
        // size count as phones.
        return (application.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? TYPE_PAD : TYPE_PHONE;
    }

    /**
     * 用于判断当前设备是否为全面屏设备
     * 屏幕高宽比不小于1.8时认为是全面屏
     */
    public static boolean isAllScreenDevice() {
        LogUtils.D("get screen ratio start...");
        WindowManager windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        // Starting below 1.8 means a missing WindowManager falls through to the second check
        // instead of passing.
        float screenRatio = 1.7f;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            screenRatio = calculateRatio(outMetrics.widthPixels, outMetrics.heightPixels);
        }

        if (screenRatio >= 1.8f) {
            return true;
        }
        //保险起见再检测一次
        DisplayMetrics dm = application.getResources().getDisplayMetrics();
        // The resources' display metrics can differ from the default display's metrics, so either
        // source reaching 1.8 is enough.
        screenRatio = calculateRatio(dm.widthPixels, dm.heightPixels);
        if (screenRatio >= 1.8f) {
            return true;
        }

        return false;
    }

    private static float calculateRatio(int screenWidth, int screenHeight) {
        LogUtils.D("wh = " + screenWidth + " * " + screenHeight);
        float result;
        // Divides the long side by the short side, so orientation does not matter: 1080 x 2340
        // gives about 2.17 and passes, while 1080 x 1920 gives about 1.78 and fails. A zero side
        // gives Infinity, which passes, and zero by zero gives NaN, which fails.
        if (screenWidth > screenHeight) {
            result = ((float) screenWidth) / screenHeight;
        } else {
            result = ((float) screenHeight) / screenWidth;
        }
        LogUtils.D("wh ratio = " + result);
        return result;
    }

    /**
     * 生成硬件ID
     *
     * @return 返回硬件ID
     */
    public static String getDeviceIdentifiers() {
        return generateDeviceIdentifiers();
    }

    /**
     * 生成硬件ID 采用硬件配置生成ID
     */
    private static String generateDeviceIdentifiers() {
        // Uses the length of the ABI list from API 21 on, and the length of the single ABI string
        // below that.
        int abiCount = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Build.SUPPORTED_ABIS.length
                : Build.CPU_ABI.length();
        // A fixed prefix is followed by 13 digits, each the last digit of a length or count; a
        // BRAND of 12 characters, for instance, adds a 2.
        StringBuilder s = new StringBuilder("35")
                .append(android.os.Build.BOARD.length() % 10)
                .append(android.os.Build.BRAND.length() % 10)
                .append(abiCount % 10)
                .append(android.os.Build.DEVICE.length() % 10)
                .append(android.os.Build.DISPLAY.length() % 10)
                .append(android.os.Build.HOST.length() % 10)
                .append(android.os.Build.ID.length() % 10)
                .append(android.os.Build.MANUFACTURER.length() % 10)
                .append(android.os.Build.MODEL.length() % 10)
                .append(android.os.Build.PRODUCT.length() % 10)
                .append(android.os.Build.TAGS.length() % 10)
                .append(android.os.Build.TYPE.length() % 10)
                .append(android.os.Build.USER.length() % 10); //13 digits
        // Both halves are String hash codes widened to long. The result is the same on every call
        // for a given build, and the same on devices whose properties give the same digits and
        // fingerprint.
        return new UUID(s.toString().hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }


    public static String getDeviceIdByGooglePlay(final Context context) {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        try {
            // The listener runs later, so a first call normally returns the empty cache. Only a
            // call made after the fetch succeeds sees the ID, and a failure leaves the cache
            // empty.
            AppSet.getClient(context).getAppSetIdInfo().addOnSuccessListener(appSetIdInfo -> deviceId = appSetIdInfo.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    public static void getDeviceIdByGooglePlay(final Context context, Callback callback) {
        // The fetch is started on a new thread, and each outcome is posted to the application's
        // main handler, so the callback runs on that handler's thread. This variant does not fill
        // the cache.
        new Thread(() -> {
            try {
                AppSet.getClient(context).getAppSetIdInfo().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        application.getMainHandler().post(() -> callback.onSuccess(task.getResult().getId()));
                    } else {
                        application.getMainHandler().post(() -> callback.onFailed("Google app set id get failed."));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                application.getMainHandler().post(() -> callback.onFailed(e.getMessage()));
            }
        }).start();

    }

    public interface Callback {
        /**
         * 获取ID成功回调
         *
         * @param id id
         */
        void onSuccess(String id);

        /**
         * 获取ID失败
         *
         * @param msg 错误信息
         */
        void onFailed(String msg);
    }
}
