/*
 * Bridges Unity game code to Play Billing. On activity creation it builds a BillingManager, adds a
 * BillingManagerOld only when BillingManager reports no product-details support, and registers a
 * callback that forwards billing results to Unity. Native action codes then reach one of the two
 * managers, chosen by the same isSupportProductDetails check each time, for purchases,
 * subscription checks and owned-entitlement queries. mActivity and both managers are set in
 * onActivityCreate, which must run before any message arrives, and the managers are cleared in
 * onActivityDestroy.
 */
package com.fenvabex.googlemax

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration

import com.fenvabex.googleiap.billing.BillingManager
import com.fenvabex.googleiap.billing.BillingManagerOld
import com.fenvabex.modules.IModule
import com.fenvabex.modules.MainModule
import com.fenvabex.modules.ModuleProvider
import com.fenvabex.utils.LogUtils
import com.unity3d.player.UnityPlayer

class GoogleMaxModule : IModule {

    /**
     * Set from the module provider in onActivityCreate; initBillingManager reads it, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity

    private var mBillingManagerOld: BillingManagerOld? = null
    private var mBillingManager: BillingManager? = null

    private val _ACTION_RETSTR_GP_OWNED_ENTITLEMENT    = 149//获取所以GP已购商品信息

    init {
        LogUtils.D("Welcome To GoogleMaxModule")
    }

    override fun onApplicationCreate() {}

    override fun onActivityCreate() {
        mActivity = ModuleProvider.get().activity
        val mainModule: MainModule = ModuleProvider.get().getGameModule(MainModule::class.java)
        mainModule.setUseCustomExitWindow(false)
        // The managers must exist before initIapManager, which registers the Unity callback on
        // whichever one is active.
        initBillingManager()
        initIapManager()
    }

    fun attachBaseContext(base: Context) {}

    override fun onActivityResume() {}

    /**
     * Nulling both lets a later onActivityCreate build fresh instances, since initBillingManager
     * creates a manager only when its field is null.
     */
    override fun onActivityDestroy() {
        mBillingManager?.destroy()
        mBillingManagerOld?.destroy()
        mBillingManager = null
        mBillingManagerOld = null
    }

    override fun onActivityPause() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
    }

    override fun onReceiveCppMessage(action: Int, params: String) {
        //11:支付 128：检查订阅
        if (action == 11) { // request pay
            // Routing matches initIapManager: without product-details support the old manager
            // handles the call, and if it is null too the call does nothing.
            if (mBillingManager?.isSupportProductDetails() == true){
                mBillingManager?.purchaseItem(params)
            } else {
                mBillingManagerOld?.purchaseItem(params)
            }
        } else if (action == 128) { // iap check subscription
            if (mBillingManager?.isSupportProductDetails() == true){
                mBillingManager?.checkSubscriptionStatus()
            } else {
                mBillingManagerOld?.checkSubscriptionStatus()
            }
        }
    }

    override fun onReceiveCppMessageAndReturn(action: Int, params: String?): String? {
        if (action == _ACTION_RETSTR_GP_OWNED_ENTITLEMENT) { // iap getOwnedEntitlements
            if (mBillingManager?.isSupportProductDetails() == true){
                mBillingManager?.let { return it.getOwnedEntitlements() }
            } else {
                mBillingManagerOld?.let { return it.getOwnedEntitlements() }
            }
            // Reached when the chosen manager is null, so this action yields an empty string while
            // any other action yields null.
            return ""
        }
        return null
    }

    override fun onNewIntent(intent: Intent) {
    }

    override fun onRestart() {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onTerminate() {
    }


    private fun initBillingManager(){
        if (mBillingManager == null){
            mBillingManager = BillingManager(mActivity)
        }
        // The old manager is only a fallback; when the new one supports product details,
        // mBillingManagerOld stays null.
        if (mBillingManager?.isSupportProductDetails() == false && mBillingManagerOld == null){
            mBillingManagerOld = BillingManagerOld(mActivity)
        }
    }
    /**
     * iap初始化
     */
    private fun initIapManager(){
        if (mBillingManager?.isSupportProductDetails() == true){
            mBillingManager?.setIabJniCallback(object : BillingManager.IabJniCallbackInterface{
                override fun callIabCSharpFunc(param: String) {
                    // Each billing result reaches the Unity object "__IAP_MANAGER__" through its
                    // Iap_Native_Callback method as one string.
                    UnityPlayer.UnitySendMessage("__IAP_MANAGER__", "Iap_Native_Callback",param)
                }
            })
        } else {
            mBillingManagerOld?.setIabJniCallback(object : BillingManagerOld.IabJniCallbackInterface{
                override fun callIabCSharpFunc(param: String) {
                    UnityPlayer.UnitySendMessage("__IAP_MANAGER__", "Iap_Native_Callback",param)
                }
            })
        }
    }

    /**
     * Returns the manager the other methods route to, typed as Any? so callers must cast it; null
     * before onActivityCreate or after onActivityDestroy.
     */
    fun getIabHelper() : Any? {
        return if (mBillingManager?.isSupportProductDetails() == true) {
            mBillingManager
        } else {
            mBillingManagerOld
        }
    }

}
