package com.fenvabex.statistics;

import android.app.Application;

import com.fenvabex.statistics.api.TrackingService;
import com.fenvabex.utils.MetaDataUtils;

/**
 * Starts the tracking service for the app: its events follow the game activity's lifecycle
 * (install/active on create, sessionIn on resume, sessionOut on pause).
 */
public final class FenvabexTracking {

    /** The manifest meta-data entry holding the tracking app key that signs every event. */
    private static final String APP_KEY = "FENVABEX_TRACK_APP_KEY";

    private static boolean debug;
    private static Application application;
    private static TrackingService trackingService;

    private FenvabexTracking() {
    }

    /** In debug mode every event goes to the tracking test host. */
    public static void setDebugModule(boolean debugModule) {
        // Only init reads this, so it must be set before init to take effect.
        debug = debugModule;
    }

    /** Throws FenvabexTrackException when the manifest has no app key. */
    public static void init(Application app) {
        // A second init first detaches the previous service, so only one service follows the
        // lifecycle.
        destroy();
        String appKey = MetaDataUtils.getStringValue(APP_KEY);
        application = app;
        trackingService = new TrackingService(app, appKey == null ? "" : appKey, -1, false, debug, 0);
    }

    /** Stops tracking: the service no longer follows the activity lifecycle. */
    public static void destroy() {
        // Before any init this does nothing, because trackingService is still null.
        if (trackingService != null) {
            application.unregisterActivityLifecycleCallbacks(trackingService);
            trackingService = null;
        }
    }
}
