package com.fenvabex.ads.manager;

import com.fenvabex.utils.LogUtils;

/**
 * The app's ad settings: its debug switch (manifest "debug.admanager").
 */
public final class AdManager {

    /**
     * Set by setDebugModule; init only logs it.
     */
    private static boolean debug;

    private AdManager() {
    }

    public static void setDebugModule(boolean debugModule) {
        debug = debugModule;
    }

    public static void init() {
        LogUtils.D("AdManager init, debug = " + debug);
    }
}
