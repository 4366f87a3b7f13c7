package com.fenvabex.auid.idprovider

import android.content.Context
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class GoogleAdIdProvider(private val options: Options) : ThirdPlatformIdProvider() {

    private var googleAdId: String? = null

    override fun getUniqueId(context: Context, callback: Callback) {
        if (!options.enableGoogleID) {
            AuidLog.w("Google id is disabled.")
            callback.onIdFinish(-1, "Google id is disabled.")
            return
        }
    }

    @Deprecated(
        "已弃用", ReplaceWith(
            "getUniqueId(context: Context, callback: Callback)"
        )
    )
    override fun getUniqueId(context: Context): String? {
        if (googleAdId == null) {
            AuidLog.w("Google ad id may not have been initialized successfully.")
        }
        return googleAdId
    }
}
