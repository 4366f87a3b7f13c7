/*
 * Rejects ad unit ids that are null, empty or contain four asterisks; callers only log a warning
 * on rejection.
 */
package com.fenvabex.libadmob

import android.text.TextUtils

class AdMobValidAdId {
    companion object {
        fun isValidAdUnitId(adUnitId: String?): Boolean {
            return if (adUnitId == null
                || TextUtils.isEmpty(adUnitId)
                || adUnitId.contains("****")
            ) false else true
        }
    }
}
