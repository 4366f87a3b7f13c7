/*
 * Wraps the private shared-preferences file named by NAME for typed reads and writes, and opens it
 * through AppHelper's application on every call.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own key-value store (shared preferences "fenvabex_sdk").
 */
public final class SPUtils {

    private static final String NAME = "fenvabex_sdk";
    private static final SPUtils INSTANCE = new SPUtils();

    private SPUtils() {
    }

    public static SPUtils getInstance() {
        return INSTANCE;
    }

    public String getString(String key, String defValue) {
        // Each getter returns defValue for a missing key, but SharedPreferences throws
        // ClassCastException when the key holds a value of another type.
        return prefs().getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void put(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk later, so an immediate get
        // sees the new value but a crash just after may lose it.
        prefs().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    private static SharedPreferences prefs() {
        // The application context is used, so AppHelper.init must have run before any call.
        return AppHelper.getApplication().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
