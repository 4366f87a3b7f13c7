package com.fenvabex.googleiap.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * 目的：将购买查询结果转发给 onQueryPurchasesFinished 处理。
 * 注意事项：包内可见。
 */
internal suspend fun BillingManager.finishQueryPurchases(result: BillingResult, purchases: MutableList<Purchase>?) {
    // Purchases may be null; they are passed on unfiltered.
    onQueryPurchasesFinished(result, purchases)
}
