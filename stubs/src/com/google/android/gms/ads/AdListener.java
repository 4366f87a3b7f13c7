// Stand-in for Google Mobile Ads: not the real SDK (which is not served here); only the members this program calls.
package com.google.android.gms.ads;

/** Banner events; the stand-in calls onAdLoaded only (no clicks, no failures). */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
