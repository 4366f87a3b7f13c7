/*
 * Asynchronous provider for the Play services advertising id. It checks options, answers from the
 * cache when it can, and otherwise fetches the id on a new thread. The result is reported through
 * Callback on the main thread, and only a usable id is cached.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class GoogleAdIdProvider(private val options: Options) : ThirdPlatformIdProvider() {

    private var googleAdId: String? = null

    override fun getUniqueId(context: Context, callback: Callback) {
        if (!options.enableGoogleID) {
            AuidLog.w("Google id is disabled.")
            // A disabled option reports -1 with a message in param, so param holds an id only when
            // code is CODE_SUCCESS.
            callback.onIdFinish(-1, "Google id is disabled.")
            return
        }
        googleAdId?.let {
            callback.onIdFinish(ThirdPlatformIdProvider.CODE_SUCCESS, it)
            return
        }
        // The Play services client blocks and must not run on the main thread; the answer is posted
        // back to it. An id of zeros (ad tracking limited) is no unique id.
        val appContext = context.applicationContext
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            // The regex rejects any string made only of zeros and dashes, e.g.
            // 00000000-0000-0000-0000-000000000000. Both that and an exception lead to -1 with
            // null.
            val id = try {
                AdvertisingIdClient.getAdvertisingIdInfo(appContext).id
                    ?.takeUnless { it.isEmpty() || it.matches(Regex("^[0-]+$")) }
            } catch (e: Exception) {
                AuidLog.d("Google ad id get failed. $e")
                null
            }
            mainHandler.post {
                if (id == null) {
                    callback.onIdFinish(-1, null)
                } else {
                    // Written inside the posted block, so the cache is only set on the main
                    // thread.
                    googleAdId = id
                    callback.onIdFinish(ThirdPlatformIdProvider.CODE_SUCCESS, id)
                }
            }
        }.start()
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
