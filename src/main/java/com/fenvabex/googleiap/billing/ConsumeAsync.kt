/*
 * Consumes a purchase at most once per token. The token is recorded in the shared
 * mTokensToBeConsumed set, then executeServiceRequest runs sendConsume, whose result goes to
 * mConsumeResponseListener.
 */
package com.fenvabex.googleiap.billing

import android.util.Log
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase

/**
 * 目的：在协程中触发消耗型商品的消耗操作（跳过已安排消耗的 token）。
 * 注意事项：内部维护去重集合；通过 executeServiceRequest 发起消耗请求；包内可见。
 */
internal suspend fun BillingManager.consumeAsyncBody(purchase: Purchase) {
    val token = purchase.purchaseToken
    // 使用集合跟踪已安排消耗的 token，避免重复消耗
    if (BillingManager.mTokensToBeConsumed == null) {
        BillingManager.mTokensToBeConsumed = HashSet()
    } else if (BillingManager.mTokensToBeConsumed!!.contains(token)) {
        Log.i("BillingManager", "Token was already scheduled to be consumed - skipping...")
        return
    }
    BillingManager.mTokensToBeConsumed?.add(token)

    executeServiceRequest(Runnable { sendConsume(token, this) })
}

/**
 * 目的：发起消耗请求。
 * 注意事项：内部方法。
 */
private fun sendConsume(token: String, mgr: BillingManager) {
    val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
    BillingManager.mBillingClient?.consumeAsync(params, mgr.mConsumeResponseListener)
}
