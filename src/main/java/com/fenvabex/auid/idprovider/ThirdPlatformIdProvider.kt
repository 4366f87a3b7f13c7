/*
 * Base for asynchronous providers that report through Callback, where CODE_SUCCESS (200) marks a
 * delivered id and any other code a failure.
 */
package com.fenvabex.auid.idprovider

import android.content.Context

abstract class ThirdPlatformIdProvider : UniqueIdProvider {

    companion object {
        const val CODE_SUCCESS: Int = 200
    }

    interface Callback {
        fun onIdFinish(code: Int, param: String?)
    }

    abstract fun getUniqueId(context: Context, callback: Callback)
}
