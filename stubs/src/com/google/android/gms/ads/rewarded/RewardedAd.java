// Stand-in for Google Mobile Ads: not the real SDK (which is not served here); only the members this program calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * A load always succeeds. show() reports shown, then the reward, then dismissed (no screen of its own); an ad shows
 * once, a second show() reports failed to show. All callbacks come on the main thread.
 */
public class RewardedAd {
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        // The unit id and request are ignored here, unlike in a real load.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (again) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError());
                return;
            }
            if (callback != null) callback.onAdShowedFullScreenContent();
            // Always granted here; the real SDK calls this only when the user earns the reward.
            rewardListener.onUserEarnedReward();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
