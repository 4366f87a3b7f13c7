/*
 * Logs the outcome of a Google Pay submission: a failure logs the exception message at error
 * level, and a success logs the response body, which may be null.
 */
package com.fenvabex.googleiap.billing

import android.util.Log
import com.fenvabex.network.callback.StringCallback

/**
 * 目的：回调实现类，用于记录 Google Pay 上报结果。
 */
class FenvabexGoogleServicesCallback : StringCallback() {
    override fun onFailure(ex: Throwable) { Log.e("BillingManager", "Google pay submit failure:" + ex.message) }
    override fun onSuccess(body: String?) { Log.d("BillingManager", "Google pay submit success:$body") }
}
