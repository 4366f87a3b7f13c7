package com.fenvabex.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import com.fenvabex.modules.ModuleProvider;

/**
 * Holds the application for the utilities that need a context, and ends the app.
 */
public final class AppHelper {

    private static Application application;

    private AppHelper() {
    }

    /**
     * Must run before any utility here calls getApplication, which otherwise returns null.
     */
    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /** Finishes the game activity, then ends the process. */
    public static void exitApp() {
        Activity activity = ModuleProvider.get().activity;
        if (activity != null) {
            activity.finish();
        }
        // The process is killed whether or not a game activity exists.
        Process.killProcess(Process.myPid());
    }
}
