/*
 * Loads and shows one AdMob interstitial at a time. onCreate stores the unit id and must come
 * before loadInterstitial, because adUnitId is lateinit and reading it earlier throws. The load
 * callback keeps the ad and attaches the shared full-screen and paid-event listeners, and show
 * presents it. On dismissal the ad is cleared, the native side is notified, the exposure time is
 * recorded and a reload is queued after 1 s. Load failures retry with growing delays, and the
 * callbacks set mInterstitialLoaded and mInterstitial together.
 */
package com.fenvabex.libadmob

import android.app.Activity
import android.os.Handler

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.fenvabex.utils.AdsEventRecord
import com.fenvabex.utils.LogUtils

import wj.utils.WJUtils

class AdMobInterstitial(activity: Activity) {

    private var mActivity: Activity
    private var mInterstitial: InterstitialAd? = null
    private var mInterstitialLoaded = false
    /**
     * Created in init, so it posts reloads on the looper of the constructing thread.
     */
    private var retryHandler: Handler? = null
    private lateinit var adUnitId :String

    init {
        this.mActivity = activity
        this.retryHandler = Handler()
    }

    private val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            LogUtils.E("AdMob Interstitial Failed to Show. Error Code : $adError")
            // Clearing the ad makes show() and isInterReady() false until a new load succeeds.
            mInterstitialLoaded = false
            mInterstitial = null
        }

        override fun onAdShowedFullScreenContent() {
            LogUtils.D("AdMob Interstitial Success to Show.")
            WJUtils.sendMessageToCpp(119, "2")
        }

        override fun onAdDismissedFullScreenContent() {
            LogUtils.D("AdMob Interstitial Success to Dismiss.");
            mInterstitialLoaded = false
            mInterstitial = null
            WJUtils.sendMessageToCpp(120, "2")
            AdsEventRecord.get().recordAdLastExposureTime("interstitial")
            // The 1 s reload prepares the next ad; if it fails, retryLoad takes over.
            retryHandler?.postDelayed({ loadInterstitial() }, 1000L)
        }
    }

    /**
     * Reports each paid event with the adapter's ad source name and "2"; nothing is sent if the ad
     * or its adapter info is null.
     */
    private val onPaidEventListener = OnPaidEventListener { adValue ->
        mInterstitial?.responseInfo?.let {
            it.loadedAdapterResponseInfo?.let {
                AdmobAdsReport.instance
                    .jsonReport(adValue, it.adSourceName, "2")
            }
        }
    }

    fun onCreate(adUnitId: String) {
        // An invalid id only logs a warning; it is stored and used for loads anyway.
        if (!AdMobValidAdId.isValidAdUnitId(adUnitId)) {
            LogUtils.W("Check Manifest Interstitial Id.")
        }
        this.adUnitId=adUnitId
    }

    fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(mActivity, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                LogUtils.D("AdMob Interstitial Loaded.");
                mInterstitialLoaded = true;
                retryCount = 1
                mInterstitial = interstitialAd
                // Each load yields a new InterstitialAd, so both listeners must be attached again
                // every time.
                mInterstitial?.fullScreenContentCallback = fullScreenContentCallback
                mInterstitial?.onPaidEventListener = onPaidEventListener
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                LogUtils.E("AdMob Interstitial Failed to Load. Error Code : $adError")
                mInterstitialLoaded = false
                mInterstitial = null
                retryLoad()
            }
        })
    }

    /**
     * Turns false when the ad is dismissed, fails to show or a load fails.
     */
    fun isInterReady(): Boolean = mInterstitialLoaded

    fun show(): Boolean {
        // Readiness here comes from mInterstitial, not the flag; true means show was requested,
        // and a later show failure arrives through onAdFailedToShowFullScreenContent.
        if (null != mInterstitial) {
            mInterstitial?.show(mActivity)
            return true
        }
        return false
    }

    private var retryCount = 1

    /**
     * Retries after 5, 10, 15, 20 and 25 s. After that the counter resets and loading stops; a
     * successful load resets it too.
     */
    private fun retryLoad() {
        if (retryCount > 5) {
            retryCount = 1
            return;
        }
        retryHandler?.postDelayed(
            { loadInterstitial() }, retryCount * 5000L
        )
        retryCount++;
    }
}
