/*
 * Manages one AdMob banner inside a host RelativeLayout. onCreate builds the AdView, sizes it by
 * screen diagonal and wraps it in a FrameLayout container that is added hidden to the parent.
 * loadBanner requests an ad, and showBanner and hideBanner set where the banner sits and whether
 * it should show. The listener and showBanner share mBannerIsLoaded and mBannerVisible, so a
 * banner requested before its ad arrives appears once it loads. Failed loads are retried on a
 * Handler with growing delays, and load and show do nothing through their null-safe calls until
 * onCreate has run.
 */
package com.fenvabex.libadmob

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.fenvabex.utils.ActivityUtils
import com.fenvabex.utils.ConvertUtils
import com.fenvabex.utils.LogUtils

import wj.utils.WJUtils

class AdMobBanner(activity: Activity, relativeLayout: RelativeLayout) {

    private var mActivity = activity
    private var parentContainer: RelativeLayout = relativeLayout

    private var mBannerView: AdView? = null
    private var mBannerViewContainer: FrameLayout? = null
    private var mBannerIsLoaded: Boolean = false
    /**
     * Records whether showing was last requested, apart from load state; onAdLoaded reads it to
     * reveal a banner that showBanner asked for before the ad arrived.
     */
    private var mBannerVisible: Boolean = false

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * retries run on that thread.
     */
    private var retryHandler: Handler? = Handler()

    private val mBannerAdListener: AdListener = object : AdListener() {
        override fun onAdLoaded() {
            LogUtils.D("AdMob Banner Loaded.");
            mBannerIsLoaded = true
            // Resetting the counter makes the next failure start again at the 5 s delay.
            retryCount = 1
            if (mBannerVisible) {
                mBannerViewContainer?.visibility = View.VISIBLE
                mBannerViewContainer?.requestLayout()
            }
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            LogUtils.E("AdMob Banner Failed to Load. Error Code : $adError")
            mBannerIsLoaded = false
            retryLoad()
        }

        override fun onAdClicked() {
            LogUtils.D("AdMob Banner Clicked.");
            // Forwards the click to the native side as message 122 with argument "1".
            WJUtils.sendMessageToCppOnlyUnity(122, "1")
        }

        override fun onAdClosed() {
            LogUtils.D("AdMob Banner onAdClosed.");
        }
    }

    /**
     * Counts retries from 1. It grows by one for each scheduled retry and goes back to 1 when
     * a load succeeds or retries run out.
     */
    private var retryCount = 1

    fun onCreate(adUnitId: String) {
        // An invalid id is only logged; the view is still created and loading is not blocked.
        if (!AdMobValidAdId.isValidAdUnitId(adUnitId)) {
            LogUtils.W("AdMob Banner ID Is Error,Not Load.")
        }

        mBannerView = AdView(mActivity)
        mBannerView?.adUnitId = adUnitId
        // Tablets get the 728x90 leaderboard and other screens the 320x50 banner, matching the 90
        // and 50 heights used in showBanner.
        if (isTabletDevice()) {
            mBannerView?.adSize = AdSize.LEADERBOARD
        } else {
            mBannerView?.adSize = AdSize.BANNER
        }

        mBannerView?.adListener = mBannerAdListener
        initContainer();
    }

    fun onDestroy() {
        retryHandler?.removeCallbacksAndMessages(null)
        mBannerView?.destroy()
    }

    fun initContainer() {
        // Guards against a second container; after removeBanner nulls it, a later call builds a
        // fresh one.
        if (mBannerViewContainer != null) return

        mBannerViewContainer = FrameLayout(mActivity)
        if (ActivityUtils.getScreenOrientation(mActivity) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mBannerViewContainer?.setBackgroundColor(Color.WHITE)
        } else {
            mBannerViewContainer?.setBackgroundColor(mActivity.resources.getColor(R.color.banner_background_color))
        }

        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        mBannerViewContainer?.addView(mBannerView, lp)
        // Starting GONE keeps the container from taking space until showBanner runs.
        mBannerViewContainer?.visibility = View.GONE
        if (mBannerViewContainer?.parent == null) {
            parentContainer.addView(mBannerViewContainer)
        }
    }

    fun loadBanner() {
        val adRequest = AdRequest.Builder().build()
        mBannerView?.loadAd(adRequest)
    }

    fun showBanner(params: String) {
        LogUtils.D("AdMob Show Banner")
        // params must hold at least three comma-separated fields, and the third must be an
        // integer; otherwise the indexing or toInt throws.
        val value = params.split(",").toTypedArray()
        val gravity = value[2].toInt()

        mBannerVisible = true;

        var bannerPadding = 6
        // Height is 50, or 90 on tablets, passed through dip2px, and the row adds 6 px of padding.
        var bannerHeight = ConvertUtils.dip2px(50f)
        if (isTabletDevice()) {
            bannerHeight = ConvertUtils.dip2px(90f)
        }

        var gravityParam = RelativeLayout.ALIGN_PARENT_BOTTOM

        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight + bannerPadding)
        // Only -1 selects the top edge; any other value keeps the banner at the bottom.
        if (gravity == -1) {
            gravityParam = RelativeLayout.ALIGN_PARENT_TOP
        }
        lp.addRule(gravityParam)
        // This clears the opposite rule
        val oppositeRule = RelativeLayout.ALIGN_PARENT_TOP + RelativeLayout.ALIGN_PARENT_BOTTOM - gravityParam
        lp.addRule(oppositeRule, 0)
        mBannerViewContainer?.layoutParams = lp
        if (mBannerIsLoaded) {
            mBannerViewContainer?.visibility = View.VISIBLE
        } else {
            // INVISIBLE reserves the space now; onAdLoaded switches it to VISIBLE because
            // mBannerVisible is already true.
            mBannerViewContainer?.visibility = View.INVISIBLE
        }
    }

    fun hideBanner() {
        LogUtils.D("AdMob Hide Banner")
        mBannerVisible = false
        // GONE frees the space but keeps the loaded ad, so a later showBanner displays it at once.
        mBannerViewContainer?.visibility = View.GONE
    }

    fun removeBanner() {
        hideBanner()
        parentContainer.removeView(mBannerViewContainer)

        // Cancels pending retries and destroys the view; with both references nulled, later load
        // and show calls do nothing until onCreate runs again.
        onDestroy()

        mBannerView = null
        mBannerViewContainer = null
    }

    fun bannerIsReady(): Boolean {
        // A loaded banner that is hidden or still invisible reports false.
        if (mBannerIsLoaded) {
            val visibility = mBannerViewContainer?.visibility
            if (visibility != null && visibility == View.VISIBLE) {
                return true
            }
        }
        return false
    }

    fun isTabletDevice(): Boolean {
        val metrics = DisplayMetrics()
        // getRealMetrics, used above API 16, includes the system bar area; the older path uses
        // getMetrics, which leaves it out.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mActivity.windowManager.defaultDisplay.getRealMetrics(metrics)
        } else {
            mActivity.windowManager.defaultDisplay.getMetrics(metrics)
        }
        // densityDpi is pixels per inch; for example 1080x1920 at 480 dpi gives 2.25 by 4 in, a
        // diagonal of about 4.59 in, so not a tablet.
        val x = metrics.widthPixels.toDouble() / metrics.densityDpi
        val y = metrics.heightPixels.toDouble() / metrics.densityDpi
        // screen diagonal in inches
        val screenInches = Math.sqrt(x * x + y * y)
        return screenInches >= 7.0
    }

    fun retryLoad() {
        // Delays run 5, 10, 15, 20 and 25 s; after the fifth retry the counter resets and retrying
        // stops.
        if (retryCount > 5) {
            retryCount = 1
            return;
        }
        // The delay uses the value before the increment, so the first retry waits 5 s.
        retryHandler?.postDelayed(
                { loadBanner() }, 5000L * retryCount
        )
        retryCount++;
    }
}
