/*
 * Helpers for promotional ads: locale and install checks, window flags for full-screen ad windows,
 * link opening and an MD5 signature. openUrl dispatches on the link type. Download links only show
 * a failure toast. Store links go through openAppMarket, which reads the channel from manifest
 * metadata and builds a store-specific view intent. Web links open a plain view intent. Every
 * launch intent sets FLAG_ACTIVITY_NEW_TASK, because it starts from the SDK's stored context,
 * which may not be an Activity.
 */
package com.fenvabex.libpromo.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenvabex.libpromo.PromoteSDK;
import com.fenvabex.libpromo.R;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.ToastUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class PromoteUtils {

    private static final String TAG = "promo";

    private static final String LINK_TYPE_DOWNLOAD = "download";
    private static final String LINK_TYPE_APP_STORE = "app";
    private static final String LINK_TYPE_WEB_PAGE = "url";

    public static boolean isChineseLocale() {
        Locale locale = Locale.getDefault();
        // Only the language code is compared, so simplified and traditional Chinese locales such
        // as zh_CN and zh_TW both return true.
        if(locale.getLanguage().equals(Locale.CHINESE.getLanguage())) return true;
        return false;
    }

    public static boolean isAlreadyInstall(String packageName) {
        PackageManager pm = PromoteSDK.getContext().getPackageManager();
        // A package counts as installed only if it has a launchable entry activity; an installed
        // package without a launcher intent returns false.
        return pm.getLaunchIntentForPackage(packageName) != null;
    }

    public static void hideWindowNavigationBar(Window window) {
        if(window == null) return;
        // The immersive flags used here appeared in API 19, so older devices keep their bars.
        // Sticky mode lets a swipe show the bars for a moment before they hide again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }

    /**
     * Sets FLAG_NOT_TOUCHABLE, so the window passes touches through; setWindowTouchable clears
     * it.
     */
    public static void setWindowNotTouchable(Window window) {
        if (window == null) return;
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public static void setWindowTouchable(Window window) {
        if (window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    public static void openUrl(String openUrl, String linkType) {
        switch (linkType){
            // Download links are not opened here; the user only sees the store-failure toast.
            case LINK_TYPE_DOWNLOAD:
                ToastUtils.show(R.string.promote_failed_open_app_store);
                Log.w("PromoteAd", "Video inter open link is download");
                break;
            case LINK_TYPE_APP_STORE:
                try {
                    openAppMarket(PromoteSDK.getContext(), openUrl);
                }catch (ActivityNotFoundException e){
                    ToastUtils.show(R.string.promote_failed_open_app_store);
                }
                break;
            case LINK_TYPE_WEB_PAGE:
                openWebUrl(PromoteSDK.getContext(), openUrl);
                break;
            default:
                Log.w("PromoteAd", "Video inter open link failed. UnKnow link type.");
        }
    }

    public static void openWebUrl(Context context, String openUrl) {
        // If no app can open the link, the exception is swallowed and the call does nothing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(openUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e){

        }
    }

    public static void openAppMarket(Context context, String openUrl) throws ActivityNotFoundException {
        String channel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
        // The channel comes from manifest metadata; unlisted channels get the generic view intent,
        // which lets the system pick any handler for the link.
        switch (channel){
            case "XIAOMI":
                toXiaomiAppStore(context, openUrl);
                break;
            case "VIVO":
                toVivoAppStore(context, openUrl);
                break;
            case "HUAWEI":
            case "HUAWEI_GAME":
                toHuaweiAppStore(context, openUrl);
                break;
            case "OPPO":
            case "OPPO_APP":
                toOppoAppStore(context, openUrl);
                break;
            default:
                toDefaultAppStore(context, openUrl);
        }
    }

    private static void toHuaweiAppStore(Context context, String openUrl) throws ActivityNotFoundException {
        String packageName = "com.huawei.appmarket";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setPackage limits the intent to the channel's store app, so startActivity throws
        // ActivityNotFoundException when that store is not installed.
        intent.setPackage(packageName);
        intent.setData(Uri.parse(openUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void toVivoAppStore(Context context, String openUrl) throws ActivityNotFoundException {
        String packageName = "com.bbk.appstore";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(packageName);
        intent.setData(Uri.parse(openUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void toOppoAppStore(Context context, String openUrl) throws ActivityNotFoundException {
        String packageName = "com.heytap.market";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The caller parameter is appended with an ampersand, which needs a link that already has
        // a query string; a link ending in id=x gets &caller= plus this app's package name.
        openUrl += "&caller=" + context.getPackageName();
        try {
            // Checks for the newer store package; if it is missing, the older package name is
            // targeted instead, and if neither exists startActivity throws.
            context.getPackageManager().getApplicationInfo("com.heytap.market", 0);
        } catch (PackageManager.NameNotFoundException e1) {
            packageName = "com.oppo.market";
        }
        intent.setPackage(packageName);
        intent.setData(Uri.parse(openUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void toXiaomiAppStore(Context context, String openUrl) throws ActivityNotFoundException {
        String packageName = "com.xiaomi.market";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(packageName);
        intent.setData(Uri.parse(openUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void toDefaultAppStore(Context context, String openUrl) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(openUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the MD5 digest of str as 32 lowercase hex characters, or null if MD5 is unavailable;
     * getBytes uses the platform default charset, so the digest of non-ASCII input depends on that
     * charset.
     */
    public static String getSign(String str) {
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(str.getBytes());
            byte[] md5 = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : md5) {
                // Masking with 0xff turns a negative byte into 0 to 255 before hex conversion;
                // values below 16 give one digit, so a 0 is added in front, e.g. 10 becomes 0a.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    builder.append(0);
                }
                builder.append(temp);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
