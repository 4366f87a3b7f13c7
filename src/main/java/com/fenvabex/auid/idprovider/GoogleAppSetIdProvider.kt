/*
 * Asynchronous provider for the Play services app set id, gated by options.enableGoogleSetID. It
 * returns googleAppSetId when that is set; otherwise it requests the id from the AppSet client and
 * reports the task outcome through Callback.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class GoogleAppSetIdProvider(private val options: Options) : ThirdPlatformIdProvider() {

    private var googleAppSetId: String? = null

    override fun getUniqueId(context: Context, callback: Callback) {
        if (!options.enableGoogleSetID) {
            AuidLog.w("Google app set id is disabled.")
            callback.onIdFinish(-1, "Google app set id is disabled.")
            return
        }
        if (googleAppSetId != null) {
            callback.onIdFinish(ThirdPlatformIdProvider.CODE_SUCCESS, googleAppSetId)
            return
        }
        // With no executor given, the Tasks listener runs on the main thread. Success passes
        // task.result.id with CODE_SUCCESS; failure passes -1 and null.
        AppSet.getClient(context.applicationContext).appSetIdInfo
            .addOnCompleteListener { task ->
                AuidLog.d("Google app set id task complete.")
                if (task.isSuccessful) {
                    AuidLog.d("Google app set id get success. scope = ${task.result.scope}")
                    callback.onIdFinish(ThirdPlatformIdProvider.CODE_SUCCESS, task.result.id)
                } else {
                    AuidLog.d("Google app set id get failed. ${task.exception}")
                    callback.onIdFinish(-1, null)
                }
            }
    }

    @Deprecated(
        "已弃用", ReplaceWith(
            "getUniqueId(context: Context, callback: Callback)"
        )
    )
    /**
     * The synchronous form yields null in every case, so callers need the callback form.
     */
    override fun getUniqueId(context: Context): String? {
        return null
    }
}
