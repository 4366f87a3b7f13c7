/*
 * Sends debug, warning and error messages to Android's log under one fixed tag and returns Log's
 * result.
 */
package com.fenvabex.auid.utils

import android.util.Log

object AuidLog {
    private const val TAG: String = "WJUtils#Auid"

    fun d(msg: String): Int {
        return Log.d(TAG, msg)
    }

    fun w(msg: String): Int {
        return Log.w(TAG, msg)
    }

    fun e(msg: String): Int {
        return Log.e(TAG, msg)
    }
}
