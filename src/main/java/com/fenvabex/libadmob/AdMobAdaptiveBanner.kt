/*
 * Shows an AdMob anchored adaptive banner inside a full-width FrameLayout that is added to a
 * caller-supplied RelativeLayout and pinned to its top or bottom. onCreate builds the AdView and
 * container, and loadBanner requests an ad. The listener records load state, reveals the container
 * only once showBanner has asked for it, retries failed loads on a growing delay and attaches a
 * paid-event reporter. showBanner and hideBanner toggle visibility and notify native code through
 * WJUtils, and removeBanner tears everything down so onCreate must run again.
 */
package com.fenvabex.libadmob

import android.app.Activity
import android.content.pm.ActivityInfo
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
import com.google.android.gms.ads.OnPaidEventListener
import com.fenvabex.utils.ActivityUtils
import com.fenvabex.utils.LogUtils

import wj.utils.WJUtils

/**
 * 创建自适应Banner广告
 */
class AdMobAdaptiveBanner(
    activity: Activity,
    relativeLayout: RelativeLayout
) {

    private var mActivity: Activity = activity
    private var parentContainer: RelativeLayout = relativeLayout
    private var mAdaptiveBanView: AdView? = null
    private var mBannerViewContainer: FrameLayout? = null
    var mBannerIsLoaded = false
    private var isShowBanner = false
    /**
     * Recreated in onCreate after removeBanner nulls it; the no-argument Handler posts retries to
     * the creating thread's looper.
     */
    private var retryHandler: Handler? = Handler()

    fun onCreate(adUnitId: String) {
        if(!AdMobValidAdId.isValidAdUnitId(adUnitId)){
            LogUtils.W("Check Manifest Banner Id.")
        }
        retryHandler = retryHandler ?: Handler()
        mAdaptiveBanView = AdView(mActivity)
        mAdaptiveBanView?.adUnitId = adUnitId
        mAdaptiveBanView?.adListener = adaptiveBannerListener
        // The size is computed once, at this call, from the current orientation and container
        // width.
        mAdaptiveBanView?.setAdSize(adSize)
        initContainer()
    }

    fun onDestroy(){
        retryHandler?.removeCallbacksAndMessages(null)
        mAdaptiveBanView?.destroy()
    }

    fun initContainer(){
        if (mBannerViewContainer != null){
            return
        }
        mBannerViewContainer = FrameLayout(mActivity)
        mBannerViewContainer?.setBackgroundColor(mActivity.resources.getColor(R.color.banner_background_color))
        val params = FrameLayout.LayoutParams( // 容器父窗体
            FrameLayout.LayoutParams.WRAP_CONTENT, // 跟广告默认宽高一致
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER // 居中
        mBannerViewContainer?.addView(mAdaptiveBanView, params)
        mBannerViewContainer?.visibility = (View.GONE)
        // 广告容器
        if (mBannerViewContainer?.parent == null){
            parentContainer.addView(
                mBannerViewContainer,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    fun loadBanner(){
        val adRequest = AdRequest.Builder().build()
        mAdaptiveBanView?.loadAd(adRequest)
    }


    fun showBanner(params: String){
        LogUtils.D("AdMob Show Adaptive Banner")
        // params needs at least three comma-separated fields with an integer third; -1 pins the
        // banner to the top and any other value to the bottom, so "0,0,-1" gives top.
        val type = params.split(",")[2].toInt()
        isShowBanner = true
        var layoutPlace = RelativeLayout.ALIGN_PARENT_BOTTOM
        if (type == -1 /*TOP*/) {
            layoutPlace = RelativeLayout.ALIGN_PARENT_TOP
        }
        // 修正位置
        val adParams = mBannerViewContainer?.layoutParams as RelativeLayout.LayoutParams
        adParams.addRule(layoutPlace)
        // TOP plus BOTTOM minus the chosen rule gives the opposite rule, which is cleared with 0:
        // choosing bottom (12) clears 10, top, so switching sides never leaves both rules set.
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP + RelativeLayout.ALIGN_PARENT_BOTTOM - layoutPlace,0)
        mBannerViewContainer?.layoutParams = adParams // 生效
        // An unloaded ad keeps the container hidden; onAdLoaded reveals it later because
        // isShowBanner is now true.
        if (mBannerIsLoaded) {
            WJUtils.sendMessageToCppOnlyUnity(153, "1")
            mBannerViewContainer?.visibility = (View.VISIBLE)
        } else {
            WJUtils.sendMessageToCppOnlyUnity(154, "1")
            mBannerViewContainer?.visibility = (View.GONE)
        }
    }


    fun hideBanner(){
        LogUtils.D("AdMob Hide Banner.")
        WJUtils.sendMessageToCppOnlyUnity(154, "1")
        isShowBanner = false
        mBannerViewContainer?.visibility = View.GONE
    }

    fun removeBanner(){
        hideBanner()
        // After removal the view, container and handler are null, so onCreate must run again
        // before the banner can be shown; pending retries are cancelled.
        parentContainer.removeView(mBannerViewContainer)
        onDestroy()
        mAdaptiveBanView = null
        mBannerViewContainer = null
        retryHandler = null
    }


    /**
     * A loaded but hidden banner counts as not ready.
     */
    fun bannerIsReady(): Boolean {
        return mBannerIsLoaded &&
                mBannerViewContainer?.visibility == View.VISIBLE
    }



    /***
     * 设置Adaptive Banner的长和宽
     */
    private val adSize: AdSize
        get() {
            val display = mActivity.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = parentContainer.width.toFloat()
            // 开始为0，应该重新取
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            // Pixels become dp by dividing by density, and landscape takes half: 1080 px at
            // density 2.75 gives 392 dp in portrait, while 2400 px gives 872 / 2 = 436 dp in
            // landscape.
            var adWidth =
                if (ActivityUtils.getScreenOrientation(mActivity) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    (adWidthPixels / density).toInt()
                } else {
                    (adWidthPixels / density).toInt() / 2
                }
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, adWidth)
        }

    /**
     * banner广告监听
     */
    private val adaptiveBannerListener: AdListener = object :AdListener(){
        override fun onAdLoaded() {
            LogUtils.D("AdMob Adaptive Banner Loaded.")
            mBannerIsLoaded = true
            retryCount = 1
            if (isShowBanner){ // 展示广告
                mBannerViewContainer?.visibility = View.VISIBLE
                mBannerViewContainer?.requestLayout()
            }
            mAdaptiveBanView?.onPaidEventListener = onPaidEventListener
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            LogUtils.E("AdMob Adaptive Banner Loaded To Failed."+loadAdError)
            // Clearing the flag makes showBanner keep the container hidden until a retry succeeds.
            mBannerIsLoaded = false
            retryLoad()
        }

        override fun onAdOpened() {
            LogUtils.D("AdMob Adaptive Banner Opened.")
            WJUtils.sendMessageToCppOnlyUnity(122, "1")
        }

        override fun onAdClicked() {
            LogUtils.D("AdMob Adaptive Banner Clicked.")
        }

    }

    /***
     * 获取ads信息
     */
    private val onPaidEventListener = OnPaidEventListener { adValue ->
        mAdaptiveBanView?.responseInfo?.loadedAdapterResponseInfo.let {
            if (it != null) {
                AdmobAdsReport.instance.jsonReport(adValue,it.adSourceName,"1")
            }
        }

    }


    // 广告重进计数
    var retryCount = 1
    fun retryLoad(){
        // Five retries are scheduled at 5, 10, 15, 20 and 25 seconds; the sixth failure resets the
        // counter without scheduling, so the next failure starts again at 5 seconds; so does a
        // successful load.
        if (retryCount > 5) {
            retryCount = 1
            return
        }
        // After removeBanner retryHandler is null, so nothing is scheduled, though the counter
        // still advances.
        retryHandler?.postDelayed({loadBanner()}, retryCount * 5000L)
        retryCount++
    }

}
