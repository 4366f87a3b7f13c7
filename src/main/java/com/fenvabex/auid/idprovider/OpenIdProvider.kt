/*
 * Deprecated provider that returns the openId field synchronously, or through the callback with
 * CODE_SUCCESS when the field is set.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import com.fenvabex.auid.utils.AuidLog

@Deprecated("Open id 被弃用")
class OpenIdProvider : ThirdPlatformIdProvider() {

    private var openId: String? = null

    override fun getUniqueId(context: Context, callback: Callback) {
        openId?.let {
            callback.onIdFinish(ThirdPlatformIdProvider.CODE_SUCCESS, it)
        }
    }

    /**
     * Logs a warning when openId is null and returns it as is.
     */
    override fun getUniqueId(context: Context): String? {
        if (openId == null) {
            AuidLog.w("Open id may not have been initialized successfully.")
        }
        return openId
    }
}
