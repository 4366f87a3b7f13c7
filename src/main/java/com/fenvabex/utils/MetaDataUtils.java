package com.fenvabex.utils;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public final class MetaDataUtils {

    private MetaDataUtils() {
    }

    /** False when the key is absent or not a boolean. */
    public static boolean getBooleanValue(String key) {
        Bundle metaData = metaData();
        return metaData != null && metaData.getBoolean(key, false);
    }

    /** Null when the key is absent or not a string. */
    public static String getStringValue(String key) {
        Bundle metaData = metaData();
        // A manifest value like "12345" is stored as a number, so it reads null here, while
        // getValueAsString gives "12345".
        return metaData == null ? null : metaData.getString(key);
    }

    /** Any value as text (a number, a boolean, a string); null when absent. */
    public static String getValueAsString(String key) {
        Bundle metaData = metaData();
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static Bundle metaData() {
        try {
            // metaData is null when the manifest declares none, and every getter treats that as
            // absent.
            return AppHelper.getApplication().getPackageManager().getApplicationInfo(
                    AppHelper.getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
