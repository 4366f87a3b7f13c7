/*
 * Loads and shows one rewarded video ad at a time through the Google Mobile Ads SDK, and sends
 * reward, show and dismiss events to native code as numeric messages. onCreate must store the ad
 * unit id before createVideo runs, because the id is lateinit. A failed load or failed show clears
 * the ad and schedules a delayed retry through retryLoad, while a dismissal clears it and reloads
 * at once.
 */
package com.fenvabex.libadmob

import android.app.Activity
import android.os.Handler

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.fenvabex.utils.LogUtils

import wj.utils.WJUtils

class AdMobVideo(activity: Activity) {
    /**
     * Always set and cleared together with mRewardedAd, so isVideoReady reflects whether an ad is
     * held.
     */
    private var mRewardedAdLoaded = false
    private lateinit var adUnitId: String
    private var mActivity = activity
    /**
     * The no-argument Handler binds to the constructing thread's looper, so delayed retries run on
     * that thread.
     */
    private var retryHandler: Handler? = Handler()
    /**
     * Multiplier for the next retry delay; it starts at 1 and returns to 1 after a successful
     * load.
     */
    private var retryCount = 1
    private var mRewardedAd: RewardedAd? = null

    fun onCreate(adUnitId:String){
        // An invalid id is only logged; it is still stored and used for every load.
        if (!AdMobValidAdId.isValidAdUnitId(adUnitId)) {
            LogUtils.W("Check Manifest Reward Video Id.")
        }
        this.adUnitId = adUnitId
    }

    fun createVideo(){
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(mActivity,adUnitId,adRequest,object : RewardedAdLoadCallback(){
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                LogUtils.D("AdMob Rewarded Loaded")
                mRewardedAdLoaded = true
                retryCount = 1
                mRewardedAd = rewardedAd
                // Callbacks are attached to each newly loaded ad, so show, dismiss and paid events
                // of every reload are reported.
                mRewardedAd?.fullScreenContentCallback = fullScreenContentCallback
                mRewardedAd?.onPaidEventListener = onPaidEventListener
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                LogUtils.E("AdMob Rewarded Load Failed Error Code: " + loadAdError)
                mRewardedAdLoaded = false
                mRewardedAd = null
                retryLoad()
            }
        })
    }

    fun show():Boolean{
        if (mRewardedAd != null){
            // The ad is not cleared here; the content callback clears it after a dismissal or a
            // failed show.
            mRewardedAd?.show(mActivity, OnUserEarnedRewardListener {
                LogUtils.D("AdMob Rewarded On User EarnedReward")
                WJUtils.sendMessageToCpp(53, "3")
            })
            return true
        }
        return false
    }

    fun isVideoReady():Boolean{
        return mRewardedAdLoaded
    }

    private val fullScreenContentCallback:FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            LogUtils.D("AdMob Rewarded Show Success")
            WJUtils.sendMessageToCpp(54, "3")
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            LogUtils.E("AdMob Rewarded Show Failed Error Code:$adError")
            mRewardedAdLoaded = false
            mRewardedAd = null
            retryLoad()
        }

        override fun onAdDismissedFullScreenContent() {
            LogUtils.D("AdMob Rewarded Dismissed")
            WJUtils.sendMessageToCpp(55, "3")
            mRewardedAdLoaded = false
            mRewardedAd = null
            // Reloads immediately without going through retryLoad, so retryCount is left
            // unchanged.
            createVideo()
        }
    }

    /**
     * Reports only while an ad is held and its response names the adapter that served it;
     * otherwise the event is dropped.
     */
    private val onPaidEventListener = OnPaidEventListener { adValue ->
        mRewardedAd?.responseInfo?.loadedAdapterResponseInfo?.let { AdmobAdsReport.instance.jsonReport(adValue, it.adSourceName,"3") }
    }

    // Retries loading up to 5 times, waiting 5 s longer on each attempt
    private fun retryLoad(){
        // Delays run 5 s, 10 s, 15 s, 20 s, 25 s. The sixth failure resets the counter to 1 and
        // stops retrying until createVideo is called again; a successful load resets it too.
        if (retryCount > 5) {
            retryCount = 1
            return
        }
        retryHandler?.postDelayed(Runnable { createVideo() }, (retryCount * 5000).toLong())
        retryCount++
    }
}
