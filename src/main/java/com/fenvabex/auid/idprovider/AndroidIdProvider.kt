/*
 * Synchronous provider that reads the ANDROID_ID secure setting, gated by options.enableAndroidID.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import android.provider.Settings
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class AndroidIdProvider(private val options: Options) : HardwareIdProvider() {

    private var androidId: String? = null

    override fun getUniqueId(context: Context): String? {
        if (!options.enableAndroidID) {
            AuidLog.w("Android id is disabled.")
            return null
        }
        // Cached after the first lookup; an empty setting becomes null, so a null result is looked
        // up again on later calls.
        if (androidId == null) {
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotEmpty() }
        }
        return androidId
    }
}
