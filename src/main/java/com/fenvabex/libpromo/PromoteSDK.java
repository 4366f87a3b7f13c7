package com.fenvabex.libpromo;

import android.app.Application;
import android.content.Context;

import com.fenvabex.utils.SPUtils;

/**
 * Entry point of the promotion library: holds the application context and the debug switch that
 * the library's classes read.
 */
public final class PromoteSDK {

    /**
     * Key in the app's SPUtils store that holds the user's acceptance of the privacy policy; absent
     * means not accepted.
     */
    private static final String KEY_PRIVACY_POLICY_GRANTED = "privacy_policy_granted";

    /**
     * Stays false until setDebugModule is called.
     */
    private static boolean debug;
    private static Context context;

    private PromoteSDK() {
    }

    public static void setDebugModule(boolean debugModule) {
        debug = debugModule;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Keeps the application context, which outlives every activity, so the static field holds no
     * activity.
     */
    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    /**
     * Null until init has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Whether the user has accepted the privacy policy, as kept in the app's SPUtils store; false
     * until that acceptance is recorded there.
     */
    public static boolean privacyPolicyGranted() {
        // Reads the store on every call, so a newly recorded acceptance counts at once.
        return SPUtils.getInstance().getBoolean(KEY_PRIVACY_POLICY_GRANTED, false);
    }
}
