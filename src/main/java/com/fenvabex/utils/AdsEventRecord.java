package com.fenvabex.utils;

/**
 * When each kind of ad was last seen (e.g. "interstitial"), kept in the app's preferences so a cool-down outlives a
 * restart. A kind never recorded reads 0.
 */
public final class AdsEventRecord {
    private static final AdsEventRecord INSTANCE = new AdsEventRecord();
    private static final String KEY_PREFIX = "ad_last_exposure_";

    private AdsEventRecord() {
    }

    public static AdsEventRecord get() {
        return INSTANCE;
    }

    public void recordAdLastExposureTime(String kind) {
        // Wall-clock millis, so changing the device clock moves the cool-down. The key reads e.g.
        // "ad_last_exposure_interstitial".
        SPUtils.getInstance().put(KEY_PREFIX + kind, System.currentTimeMillis());
    }

    public long getAdLastExposureTime(String kind) {
        return SPUtils.getInstance().getLong(KEY_PREFIX + kind, 0);
    }
}
