/*
 * Reads the AdMob app id and the banner, interstitial, video and interstitial-video unit ids from
 * manifest meta-data into mutable companion properties, evaluated when the companion is first
 * used.
 */
package com.fenvabex.libadmob

import com.fenvabex.utils.MetaDataUtils

class AdMobIds {
    companion object {
        var ADMOB_APP_ID = MetaDataUtils.getValueAsString("com.google.android.gms.ads.APPLICATION_ID")
        var ADMOB_BANNER_ID = MetaDataUtils.getValueAsString("GOOGLE_ADMOB_BANNER_ID")
        var ADMOB_INTERSTITIAL_ID = MetaDataUtils.getValueAsString("GOOGLE_ADMOB_INTERSTITIAL_ID")
        var ADMOB_VIDEO_ID = MetaDataUtils.getValueAsString("GOOGLE_ADMOB_VIDEO_ID")
        var ADMOB_INTERSTITIAL_VIDEO_ID =
            MetaDataUtils.getValueAsString("GOOGLE_ADMOB_INTERSTITIAL_VIDEO_ID")
    }
}
