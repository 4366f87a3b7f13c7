/*
 * Service that shares this app's open id with other apps. The companion stores and reads the id in
 * the private lb_open_id preferences, and the binder writes it into the reply of any transaction.
 */
package com.fenvabex.auid.openid

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.fenvabex.auid.utils.AuidLog
import java.util.UUID

class OpenIdService : Service() {

    companion object {
        private const val SP_OPEN_ID: String = "lb_open_id"
        private const val KEY_OPEN_ID: String = "open_id"

        internal fun storeId(
            context: Context,
            openId: String = UUID.randomUUID().toString()
        ): String {
            // Writes only when no id is stored, so an existing id is never replaced. The argument,
            // a random UUID by default, is returned either way.
            if (context.getSharedPreferences(SP_OPEN_ID, Context.MODE_PRIVATE)
                    .getString(KEY_OPEN_ID, null) == null
            ) {
                AuidLog.d("Generate open id $openId.")
                context.getSharedPreferences(SP_OPEN_ID, Context.MODE_PRIVATE).edit()
                    .putString(KEY_OPEN_ID, openId).apply()
            }
            return openId
        }

        internal fun getOpenId(context: Context): String? {
            return context.getSharedPreferences(SP_OPEN_ID, Context.MODE_PRIVATE)
                .getString(KEY_OPEN_ID, null)
        }

    }


    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    private val binder: Binder = object : Binder() {
        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int
        ): Boolean {
            // Ignores the transaction code and data; the reply carries null if nothing is stored.
            reply?.writeString(getOpenId(applicationContext))
            return true
        }
    }
}
