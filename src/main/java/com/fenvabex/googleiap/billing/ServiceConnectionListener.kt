/*
 * Tracks the billing connection in the shared BillingManager.mIsServiceConnected flag and runs an
 * optional task once setup succeeds.
 */
package com.fenvabex.googleiap.billing

import android.util.Log
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

// 连接监听器
/**
 * 目的：连接状态监听器，连接成功后标记已连接并执行传入的任务。
 * 注意事项：断开连接时仅清除连接标记。
 */
class ServiceConnectionListener(private val executeOnSuccess: Runnable?) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val code: Int = billingResult.getResponseCode()
        Log.d("BillingManager", "Setup finished. Response code: $code")
        // A non-OK response leaves the flag unchanged and drops executeOnSuccess, so the task
        // never runs.
        if (code == BillingResponseCode.OK) {
            BillingManager.mIsServiceConnected = true
            executeOnSuccess?.run()
        }
    }
    override fun onBillingServiceDisconnected() {
        // Only the flag is cleared here, and nothing reconnects.
        BillingManager.mIsServiceConnected = false
    }
}
