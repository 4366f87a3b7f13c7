/*
 * Turns a paid-ad event into a JSON message and sends it to native code through one lazily created
 * shared instance.
 */
package com.fenvabex.libadmob

import com.google.android.gms.ads.AdValue

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import org.json.JSONObject

import wj.utils.WJUtils

class AdmobAdsReport private constructor() {

    companion object {
        val instance: AdmobAdsReport by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            AdmobAdsReport()
        }
    }

    fun jsonReport(adValue: AdValue, adSourceName: String, adFormat: String){
        val isoCode = adValue.currencyCode
        // Events without a currency code send nothing.
        if (isoCode.isEmpty()) {
            return
        }
        val rootObject = JSONObject()
        // Revenue is reported in micros; convert to currency units without trailing zeros
        val bigDecimal = BigDecimal(DecimalFormat("0.000000", DecimalFormatSymbols(Locale.US)).format(adValue.valueMicros / 1000000.0)).stripTrailingZeros()
        val revenue = bigDecimal.toPlainString()

        try {
            rootObject.put("adFormat", adFormat)
            rootObject.put("adRevenue", revenue)
            rootObject.put("adCurrency", adValue.currencyCode)
            rootObject.put("adNetwork", adSourceName)
        }catch (_: Exception){}

        WJUtils.sendMessageToCpp(188, 0, rootObject.toString())
    }
}
