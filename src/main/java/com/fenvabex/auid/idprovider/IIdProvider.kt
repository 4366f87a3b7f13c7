/*
 * generateId takes a Context; getId returns the id as a nullable String.
 */
package com.fenvabex.auid.idprovider

import android.content.Context

interface IIdProvider {
    fun generateId(context: Context)
    fun getId(): String?
}
