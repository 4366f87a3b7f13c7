/*
 * Hardware provider for IMEI. It logs a warning when option.enableIMEI is off and returns null
 * whether enabled or not.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class ImeiIdProvider(private val option: Options) : HardwareIdProvider() {

    private var imeiCode: String? = null

    override fun getUniqueId(context: Context): String? {
        if (!option.enableIMEI) {
            AuidLog.w("IMEI is disabled.")
        }
        return null
    }
}
