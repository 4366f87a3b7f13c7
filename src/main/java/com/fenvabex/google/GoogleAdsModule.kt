/*
 * Connects numeric actions from the native (cpp) side to AdMob banner, interstitial and rewarded
 * ads for the host activity. onActivityCreate must run first. It takes the activity from
 * ModuleProvider, asks for UMP consent, configures and starts MobileAds, creates and preloads the
 * three ad wrappers, and hides the system bars. onReceiveCppMessage handles show and hide
 * commands, while onReceiveCppMessageAndReturn answers readiness and banner queries as short
 * strings. Pause and resume stamps plus the shared interstitial exposure record decide when
 * interstitials may show, and the showBanner flag drives the banner-shown query.
 */
package com.fenvabex.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.fenvabex.libadmob.AdMobAdaptiveBanner
import com.fenvabex.libadmob.AdMobIds
import com.fenvabex.libadmob.AdMobInterstitial
import com.fenvabex.libadmob.AdMobVideo
import com.fenvabex.modules.IModule
import com.fenvabex.modules.MainModule
import com.fenvabex.modules.ModuleProvider
import com.fenvabex.modules.MoreGameModule
import com.fenvabex.ump.UMPConsentUtil
import com.fenvabex.utils.AdsEventRecord
import com.fenvabex.utils.AdsUtils
import com.fenvabex.utils.ConvertUtils
import com.fenvabex.utils.LogUtils
import com.fenvabex.utils.ToastUtils

/*
  @Desc Google Ads Module
 */
open class GoogleAdsModule : IModule {

    /**
     * Assigned only in onActivityCreate; because it is lateinit, hideNavigation or initAdUnitId
     * reached before that would throw UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity

    // Interval time
    private val INTERSTITIAL_INTERVAL = (90 * 1000 + 0).toLong()
    /**
     * Minimum time, in ms, between the last pause and the following resume before a trigger-2
     * interstitial may show: 90 * 1000 = 90,000.
     */
    private val INTERSTITIAL_ON_RESUME = (90 * 1000 + 0).toLong()
    /**
     * Stamped by onActivityPause and onActivityResume; showInterstitial subtracts them to measure
     * the latest stay in the background.
     */
    private var lastPauseTime: Long = 0
    private var lastResumeTime: Long = 0

    /**
     * All three wrappers are created only in initAdUnitId and stay null until then, so each use is
     * guarded by ?. or a null check.
     */
    private var adMobInterstitial: AdMobInterstitial? = null
    private var adMobVideo: AdMobVideo? = null
    private var adMobAdaptiveBanner: AdMobAdaptiveBanner? = null

    /**
     * Holds the params of the latest show-banner action (12) and is handed to the banner wrapper's
     * showBanner.
     */
    private var showBannerParams: String? = null

    // Banner View State
    private var needShowBanner: Boolean = false

    /**
     * Fetched from ModuleProvider in onActivityCreate; showing the banner hides its button, and
     * hiding the banner may bring the button back.
     */
    private var moreGameModule: MoreGameModule? = null

    // init
    init {
        LogUtils.D("Welcome To Family GoogleAdsModule")
    }

    override fun onApplicationCreate() {}

    override fun onActivityCreate() {
        mActivity = ModuleProvider.get().activity
        //MoreGame
        moreGameModule =
            ModuleProvider.get().getGameModule(MoreGameModule::class.java)
        //Main Module
        ModuleProvider.get().getGameModule(MainModule::class.java)
            .setUseCustomExitWindow(false)
        // Both consent callbacks are empty, so the ad setup below does not depend on either
        // outcome.
        UMPConsentUtil().getConsentInformation(mActivity, object : UMPConsentUtil.Callback {
            override fun onSuccess() {}

            override fun onFailed() {}

        })


        // Runs after mActivity is assigned above, since the ad wrappers and MobileAds need the
        // activity.
        initAdUnitId()
        hideNavigation()
    }
    fun attachBaseContext(base: Context?) {}

    override fun onActivityResume() {
        //Record Resume
        lastResumeTime = System.currentTimeMillis()
    }

    override fun onActivityPause() {
        //Record Pause
        lastPauseTime = System.currentTimeMillis()
    }

    override fun onActivityDestroy() {
        //Destroy Banner
        adMobAdaptiveBanner?.onDestroy()
    }

    override fun onTerminate() {}

    //Hide the navigation and status bars
    private fun hideNavigation() {
        // API 16 to 18 have no immersive flags, so only the hide flags are set there.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val v: View = this.mActivity.window.decorView
            v.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // for new api versions.

            val decorView: View = this.mActivity.window.decorView
            // IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and then hide again
            // without clearing these flags.
            val uiOptions: Int = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {}

    override fun onConfigurationChanged(configuration: Configuration?) {}

    override fun onNewIntent(intent: Intent?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onRestart() {}

    /*
     * CPP Action
     * */
    override fun onReceiveCppMessage(action: Int, params: String) {
        // Codes 13 and 0x23 behave the same, as do 0x1f and 0x87; 0x8f only logs, and any code not
        // listed does nothing.
        when (action) {
            12 -> {//Show Banner
                showBannerParams = params
                showBanner()
                needShowBanner = true
            }
            13 -> {
                hideBanner()
                needShowBanner = false
            }
            0x23 -> {
                hideBanner()
                needShowBanner = false
            }
            0x1f -> {
                LogUtils.D("WJUtils Show Chart Boost.$params")
                // Only 0x1f and 0x7d0 are mapped; 0x87 passes 31 too, so its params map as 0x1f's.
                showInterstitial(getTriggerCompatible(params, 31))
            }
            0x8f -> {
                LogUtils.D("Replacement Interstitial.$params")
            }
            0x33 -> {
                showRewardedAd()
            }
            0x7d0 -> {
                LogUtils.D("AdUtils Show Chart Boost.$params")
                // For action 2000 the params are read directly as the trigger number; for example,
                // "2" gives trigger 2, which adds the background-time check.
                showInterstitial(getTriggerCompatible(params, 2000))
            }
            0x87 -> {
                LogUtils.D("WJUtils Show Chart Boost.$params")
                showInterstitial(getTriggerCompatible(params, 31))
            }
        }
    }

    //Compatible cpp interstitial trigger enum.
    private fun getTriggerCompatible(params: String, action: Int): Int {
        // Empty params give -1, which showInterstitial treats like any non-blocked trigger, so
        // only the cooldown applies.
        return if (TextUtils.isEmpty(params)) {
            -1
        } else {
            if (action == 0x7d0) {
                params.toInt()
            } else if (action == 0x1f) {
                // Example: "1" maps to 0, which showInterstitial refuses; "2" maps to 2, which
                // needs 90 s in the background; "0" maps to 3 and "3" to 5, which face only the
                // cooldown.
                when (params) {
                    "0" -> 3
                    "1" -> 0
                    "2" -> 2
                    "3" -> 5
                    else -> -1
                }
            } else {
                -1
            }

        }
    }

    /*
     * CPP Action Return
     * */
    override fun onReceiveCppMessageAndReturn(action: Int, params: String?): String? {
        // Readiness is answered as "1"/"0" and banner state as "Y"/"N"; a null wrapper yields
        // null, which is not true and so counts as not ready.
        return when (action) {
            0x34 -> isRewardedAdReady().let { if (it == true) "1" else "0" }
            0x66 -> getBannerSize()
            0x76 -> isInterstitialReady().let { if (it == true) "1" else "0" }
            // Always answers "N" without checking any ad state.
            0x88 -> "N"
            0x39 -> bannerIsShown().let { if (it == true) "Y" else "N" }
            0x24 -> bannerIsShown().let { if (it == true) "Y" else "N" }
            else -> null
        }
    }

    /*
     *     Admob
     * */
    // Initialization Admob
    private fun initAdUnitId() {
        // Default Unit Id
        val appId: String? = AdMobIds.ADMOB_APP_ID
        // Each id must be non-null, because the !! calls below throw a NullPointerException
        // otherwise.
        val bannerId: String? = AdMobIds.ADMOB_BANNER_ID
        val interstitialId: String? = AdMobIds.ADMOB_INTERSTITIAL_ID
        val videoId: String? = AdMobIds.ADMOB_VIDEO_ID
        LogUtils.D("Admob App ID : $appId")
        LogUtils.D("Admob Banner ID : $bannerId")
        LogUtils.D("Admob Interstitial ID : $interstitialId")
        LogUtils.D("Admob Rewarded Video ID : $videoId")
        //设置测试设备ID
        val configuration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("88C7F4D340D412AFA0AA7D292939CB24"))
            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
            .build()
        // Applied before any ad wrapper is created or asked to load.
        MobileAds.setRequestConfiguration(configuration)
        //初始化sdk
        MobileAds.initialize(mActivity) {}
        //初始化广告
        val sdkViewFrame: RelativeLayout = AdsUtils.getSDKViewFrame()
        // The banner is placed in the shared SDK view frame, and each wrapper starts its first
        // load at once so that later show calls can find an ad ready.
        adMobAdaptiveBanner = AdMobAdaptiveBanner(mActivity, sdkViewFrame)
        adMobAdaptiveBanner?.onCreate(bannerId!!)
        adMobAdaptiveBanner?.loadBanner()
        adMobInterstitial = AdMobInterstitial(mActivity)
        adMobInterstitial?.onCreate(interstitialId!!)
        adMobInterstitial?.loadInterstitial()
        adMobVideo = AdMobVideo(mActivity)
        adMobVideo?.onCreate(videoId!!)
        adMobVideo?.createVideo()
    }


    //***************************Interstitial
    private fun isInterstitialReady(): Boolean? {
        // Null until initAdUnitId has created the wrapper.
        return adMobInterstitial?.isInterReady()
    }

    private fun showInterstitial(trigger: Int) {
        // Triggers 0 and 1 never show; trigger 2 must first pass the background-time check; every
        // other value goes straight to the cooldown check.
        when (trigger) {
            1, 0 -> {
                LogUtils.W("Play Game Or Play Button Not Show Interstitial")
                return
            }
            2 -> {
                // Uses the latest pause and resume stamps; before any pause the gap is the resume
                // stamp itself, so the show goes on; while paused it is negative and refused.
                val backgroundTime: Long = lastResumeTime - lastPauseTime
                if (backgroundTime < INTERSTITIAL_ON_RESUME) {
                    LogUtils.W("Game BackGround Must Time More Than 90 seconds")
                    return
                }
            }
            else -> {}
        }
        //Cd Time Check
        val lastShowTime: Long =
            AdsEventRecord.get().getAdLastExposureTime("interstitial")
        val currentTimeMillis: Long = System.currentTimeMillis()
        // True while the last exposure is 1 ms to 90 s old; a future record gives a gap below 1
        // and a zero one (never shown) the whole clock, so neither blocks. Example: shown at
        // 10,000 ms, now 50,000 ms, gap 40,000 blocks.
        val isInCooldown: Boolean =
            currentTimeMillis - lastShowTime <= INTERSTITIAL_INTERVAL && 1 <= currentTimeMillis - lastShowTime
        if (isInCooldown) {
            LogUtils.W("Inter Is Not Cd Finish")
            return
        }
        // Show Interstitial
        showMonetizeInterstitial()

    }

    /**
     * When no ad is ready, this starts a new load instead, so the current request shows nothing.
     */
    private fun showMonetizeInterstitial() {
        LogUtils.D("Inter Is Show")
        adMobInterstitial?.let {
            if (it.isInterReady()) {
                adMobInterstitial?.show()
            } else {
                adMobInterstitial?.loadInterstitial()
            }
        }
    }

    //***************************Reward Video
    private fun isRewardedAdReady(): Boolean? {
        return adMobVideo?.isVideoReady()
    }

    /**
     * Shows the video if one is ready; otherwise it starts a new load and tells the user with a
     * toast, and nothing happens while the wrapper is null.
     */
    private fun showRewardedAd() {

        adMobVideo?.let {
            if (it.isVideoReady()) {
                adMobVideo?.show()
            } else {
                adMobVideo?.createVideo()
                // Prompt for no ads
                ToastUtils.show("No Ads For Now, Please Try Again Later")
            }
        }
    }

    //***************************Admob Banner
    private fun showBanner() {
        // The flag turns true even when the banner is only being loaded, so bannerIsShown then
        // depends on mBannerIsLoaded alone.
        showBanner = true
        if (adMobAdaptiveBanner!= null) {
            // Action 12 assigns showBannerParams just before its only call here, so the !! below
            // finds a value.
            if (adMobAdaptiveBanner!!.mBannerIsLoaded) {
                //Show Banner
                adMobAdaptiveBanner!!.showBanner(showBannerParams!!)
                //隐藏MoreGame按钮
                if (moreGameModule != null) {
                    moreGameModule!!.hideMoreGameButton()
                }
            } else {
                //Load Banner
                adMobAdaptiveBanner!!.loadBanner()
            }
        }
    }

    private fun hideBanner() {
        // Cleared before hiding, so bannerIsShown answers false from here on, whatever the load
        // state.
        showBanner = false
        //Hide Banner
        adMobAdaptiveBanner?.hideBanner()
        //Restore MoreGame button if it was visible
        if (moreGameModule?.moreGameLastTimeIsVisible() == true) {
            // The MoreGame button returns only when the module reports it was last visible; a
            // missing module changes nothing.
            moreGameModule?.showMoreGameButton()
        }
    }

    /**
     * Set by showBanner and cleared by hideBanner; read only by bannerIsShown.
     */
    private var showBanner: Boolean = false

    private fun bannerIsShown(): Boolean? {
        // Example: after action 12 with a loaded banner, queries 0x39 and 0x24 answer "Y"; after
        // action 13 they answer "N" even if the banner is still loaded.
        return if (showBanner) adMobAdaptiveBanner?.mBannerIsLoaded else false
    }

    // Get Banner Size
    private fun getBannerSize(): String? {
        // A fixed height of 50 dp is converted to pixels and returned as "{0,<px>}", with no width
        // value beyond the 0.
        val bannerHeight: Int = 50
        return "{0," + ConvertUtils.dip2px(bannerHeight.toFloat()) + "}"
    }

    private fun startTestSuite() {}

}
