package com.fenvabex.googleiap.billing

/**
 * 目的：启动商品详情查询。
 * 注意事项：包内可见；在协程中执行。
 */
internal suspend fun BillingManager.startQueryingProductDetails() { this.queryProductDetailsOnStart() }
