/*
 * Reads the screen's size and orientation through the application held by AppHelper, so
 * AppHelper.init must run before getScreenMetrics.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size and orientation.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** The whole screen in pixels, system bars included. */
    public static DisplayMetrics getScreenMetrics() {
        WindowManager windowManager = (WindowManager) AppHelper.getApplication().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the full display, unlike getMetrics, which leaves out space
        // taken by the system bars.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** ActivityInfo.SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_LANDSCAPE, as the activity is now. */
    public static int getScreenOrientation(Activity activity) {
        // Any configuration other than portrait, including an undefined one, is reported as
        // landscape. The sensor and reverse variants are never returned.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
