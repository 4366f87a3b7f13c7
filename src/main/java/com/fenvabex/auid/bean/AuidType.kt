/*
 * Kinds of identifier sources, with UNKNOWN for an unclassified source.
 */
package com.fenvabex.auid.bean

enum class AuidType {
    OAID,
    GOOGLE_AD_ID,
    GOOGLE_APP_SET_ID,
    IMEI,
    ANDROID_ID,
    PSEUDO_ID,
    UNKNOWN
}
