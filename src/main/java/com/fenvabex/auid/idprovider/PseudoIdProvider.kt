package com.fenvabex.auid.idprovider

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * The last source: an id made on the device from its build fields, so it is the same on every call
 * (and every start) without any permission or service.
 */
class PseudoIdProvider : HardwareIdProvider() {

    /**
     * Cached per instance after the first call.
     */
    private var pseudoId: String? = null

    override fun getUniqueId(context: Context): String? {
        pseudoId?.let { return it }
        val fields = listOf(
            Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER,
            Build.MODEL, Build.PRODUCT, Build.SUPPORTED_ABIS.joinToString(",")
        ).joinToString("|")
        // nameUUIDFromBytes makes a version 3 UUID from the bytes, so the same build fields always
        // give the same id.
        return UUID.nameUUIDFromBytes(fields.toByteArray()).toString().also { pseudoId = it }
    }
}
