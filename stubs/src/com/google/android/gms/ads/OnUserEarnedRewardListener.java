// Stand-in for Google Mobile Ads: not the real SDK (which is not served here); only the members this program calls.
package com.google.android.gms.ads;

public interface OnUserEarnedRewardListener {
    /**
     * The real listener's method takes a RewardItem; this one takes no argument.
     */
    void onUserEarnedReward();
}
