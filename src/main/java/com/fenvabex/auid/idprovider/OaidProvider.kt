/*
 * Provider for OAID that answers from the oaidCode field in both its callback and synchronous
 * forms, after checking options.enableOAID.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class OaidProvider(private val options: Options) : ThirdPlatformIdProvider() {
    private var oaidCode: String? = null

    /**
     * The callback fires synchronously: disabled gives -1 with a message, a stored code gives
     * CODE_SUCCESS, and no code gives -1 with null.
     */
    override fun getUniqueId(context: Context, callback: Callback) {
        if (!options.enableOAID) {
            AuidLog.w("Oaid is disabled.")
            callback.onIdFinish(-1, "Oaid is disabled.")
            return
        }
        oaidCode?.let {
            callback.onIdFinish(ThirdPlatformIdProvider.CODE_SUCCESS, it)
        } ?: callback.onIdFinish(-1, null)
    }

    @Deprecated(
        "已弃用", ReplaceWith(
            "getUniqueId(context: Context, callback: Callback)"
        )
    )
    /**
     * Returns null when disabled, else oaidCode, with a warning if it is unset.
     */
    override fun getUniqueId(context: Context): String? {
        if (!options.enableOAID) {
            AuidLog.w("Oaid is disabled.")
            return null
        }
        if (oaidCode == null) {
            AuidLog.w("Oaid may not have been initialized successfully.")
        }
        return oaidCode
    }
}
