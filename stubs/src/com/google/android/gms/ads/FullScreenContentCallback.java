// Stand-in for Google Mobile Ads: not the real SDK (which is not served here); only the members this program calls.
package com.google.android.gms.ads;

/** Full-screen ad events: a stand-in ad reports shown, then dismissed; a second show of the same ad fails. */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
