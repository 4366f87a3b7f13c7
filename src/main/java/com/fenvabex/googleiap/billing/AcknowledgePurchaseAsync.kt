/*
 * Acknowledges a purchase by passing its token to executeServiceRequest, which runs
 * sendAcknowledge. The result goes to the manager's mAcknowledgePurchaseResponseListener, not back
 * to this suspend function.
 */
package com.fenvabex.googleiap.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase

/**
 * 目的：在协程中触发购买的确认流程。
 * 注意事项：通过 executeServiceRequest 调用 BillingClient.acknowledgePurchase；包内可见。
 */
internal suspend fun BillingManager.acknowledgeAsyncBody(purchase: Purchase) {
    val token = purchase.purchaseToken
    executeServiceRequest(Runnable { sendAcknowledge(token, this) })
}

/**
 * 目的：发起确认请求。
 * 注意事项：内部方法。
 */
private fun sendAcknowledge(token: String, mgr: BillingManager) {
    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
    // If the shared mBillingClient is null, the safe call skips the request and the listener is
    // never called.
    BillingManager.mBillingClient?.acknowledgePurchase(params, mgr.mAcknowledgePurchaseResponseListener)
}
