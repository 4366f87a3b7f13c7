package com.fenvabex.utils;

import android.content.pm.PackageManager;

/**
 * The app's own package data.
 */
public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    /** The manifest's versionName, "" if it can't be read. */
    public static String getVersionName() {
        try {
            String name = AppHelper.getApplication().getPackageManager()
                    .getPackageInfo(AppHelper.getApplication().getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none, and callers then get "" instead.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
