/*
 * Static helpers for the game activity: starting AppActivity, hiding the navigation bar in
 * immersive mode, reporting whether a player class is present, and opening links. openUrl routes a
 * link to an in-app web dialog, to a store app chosen by the channel value read through
 * MetaDataUtils, or to any app that handles the URL. The store methods let
 * ActivityNotFoundException through so openUrl can swallow it, while openWebUrl swallows its own.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.fenvabex.AppActivity;
import com.fenvabex.dialog.WebDialogFragment;

/**
 * 统计游戏所有相关的接口
 */
public final class GameUtils {

    public static void sendMessageToThirdApp() {

    }

    /**
     * activity中启动so包中的{@link com.fenvabex.AppActivity}

     */
    public static void startAppActivity(Activity activity) {
        //启动游戏
        activity.startActivity(new Intent(activity, AppActivity.class));
    }

    public static void hideWindowNavigationBar(Window window) {
        if (window == null) {
            return;
        }
        // Below API 19 nothing is changed, and a null window is ignored as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = window.getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // HIDE_NAVIGATION with IMMERSIVE_STICKY lets a swipe show the bar only briefly. The
            // LAYOUT flags lay content out as if the bar were hidden, so the content does not jump
            // when the bar appears.
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Set once by the static block below when the class is first loaded.
     */
    private static boolean UNITY_GAME;

    /**
     * 判断是否为unity游戏
     *
     * @return true表示是
     */
    public static boolean isUnityGame() {
        return UNITY_GAME;
    }

    static {
        try {
            // Only whether this class can be found by name decides the flag.
            Class.forName("com.unity3d.player.UnityPlayer");
            UNITY_GAME = true;
        } catch (ClassNotFoundException e) {
            UNITY_GAME = false;
        }
    }

    public static void openUrl(Activity activity, String url) {
        // The separator is the literal "|||". "A|||B" opens A in the in-app dialog with an empty
        // title and ignores the rest. "A|||" splits into one part because trailing empty strings
        // are dropped, so it goes down the external path with the separator still in the URL.
        String[] ary = url.split("\\|\\|\\|");
        if (ary.length > 1) {
            openInInnerWindow(activity, "", ary[0]);
        } else {
            try {
                // A leading "appmarket" becomes "market"; later occurrences in the URL stay.
                if (url.startsWith("appmarket")) {
                    url = url.replaceFirst("appmarket", "market");
                }
                if (url.startsWith("market")) {
                    // With no matching store installed, ActivityNotFoundException is caught below
                    // and the link does nothing. A NullPointerException from a null channel value
                    // is not caught here.
                    openAppMarket(activity, url);
                } else {
                    openWebUrl(activity, url);
                }
            } catch (ActivityNotFoundException e) {

            }
        }
    }


    private static void openInInnerWindow(Activity activity, String title, String url) {
        WebDialogFragment.show(activity.getFragmentManager(), title, url);
    }


    public static void openWebUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // NEW_TASK lets a non-activity Context start the viewer.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    public static void openAppMarket(Context context, String url) throws ActivityNotFoundException {

        // Each listed channel value maps to a fixed store package, and any other value uses
        // toDefaultAppStore.
        String metaChannel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
        // Throws NullPointerException if the FENVABEX_CHANNEL value is null, because a switch on a
        // null String throws.
        switch (metaChannel) {
            case "HUAWEI":
            case "HUAWEI_GAME":
                toHuaweiAppStore(context, url);
                break;
            case "OPPO":
            case "OPPO_APP":
                toOppoAppStore(context, url);
                break;
            case "XIAOMI":
                toXiaomiAppStore(context, url);
                break;
            case "VIVO":
                toVivoAppStore(context, url);
                break;
            default:
                toDefaultAppStore(context, url);
                break;
        }
    }

    private static void toHuaweiAppStore(Context context, String url) throws ActivityNotFoundException {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Setting a package limits the intent to that one store, so the start throws when the
        // store is absent instead of offering other apps.
        i.setPackage("com.huawei.appmarket");
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private static void toVivoAppStore(Context context, String url) throws ActivityNotFoundException {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage("com.bbk.appstore");
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private static void toOppoAppStore(Context context, String url) throws ActivityNotFoundException {
        String heytapPkName = "com.heytap.market";
        String marketPackage = heytapPkName;
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The parameter is appended with "&", so the URL is expected to carry a query already;
        // "...?id=x" becomes "...?id=x&caller=" plus this app's package name.
        url = url + "&caller=" + context.getPackageName();
        try {
            // Probes whether the newer store package is installed; if it is not, the intent
            // targets the older package instead.
            context.getPackageManager().getApplicationInfo(heytapPkName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            marketPackage = "com.oppo.market";
        }

        i.setPackage(marketPackage);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private static void toXiaomiAppStore(Context context, String url) throws ActivityNotFoundException {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage("com.xiaomi.market");
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private static void toDefaultAppStore(Context context, String url) throws ActivityNotFoundException {
        // With no package set, the system resolves any app that can view the URL.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
