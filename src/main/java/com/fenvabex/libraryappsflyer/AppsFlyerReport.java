/*
 * Static wrappers that turn purchase and ad-revenue data into AppsFlyer events. They keep no
 * state: each call builds a fresh parameter map and hands it straight to the SDK, which
 * AppsFlyerModule must already have initialised.
 */
package com.fenvabex.libraryappsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdNetworkEventType;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.fenvabex.utils.LogUtils;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppsFlyerReport {

    public static void reportIap(Context context, String productId, String currency, String revenue) {
        // Logs an unvalidated af_purchase event; revenue and currency go in as the given strings,
        // unparsed.
        Map<String, Object> params = new HashMap<>();
        params.put("af_currency", currency);
        params.put("af_revenue", revenue);
        params.put("af_content_id", productId);
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", params);
    }

    public static void validateAndLogInAppPurchase(Context context, String productPublicKey, String productId, String signature, String purchaseData, String currency, String revenue, String additionalParameters) {
        Map<String, String> additionalParametersMap = new HashMap<>();
        additionalParametersMap.put("af_content_id", productId);
        additionalParametersMap.put("af_currency", currency);
        additionalParametersMap.put("af_content_type", additionalParameters);
        additionalParametersMap.put("af_revenue", revenue);
        // Revenue and currency are also passed as direct arguments. The map adds af_validated and
        // puts additionalParameters under af_content_type, and the result reaches the validator
        // listener registered in AppsFlyerModule.
        additionalParametersMap.put("af_validated", "true");
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(context,
                productPublicKey,
                signature,
                purchaseData,
                revenue,
                currency,
                additionalParametersMap);
    }

    /**
     * maxAd 收益上报
     *
     * @param revenue  广告收益
     */
    public static void reportMaxAdRevenue(String adUnit, AppsFlyerAdNetworkEventType adType, Double revenue, String placement, String monetizationNetwork) {
        // Zero or negative revenue is only logged and then dropped, so no event is sent.
        if (revenue <= 0) {
            LogUtils.D("revenue error:" + revenue);
            return;
        }
        Map<String, String> extraParameters = new HashMap<String, String>();
        extraParameters.put("ad_unit", adUnit);
        extraParameters.put("ad_type", adType.toString());
        extraParameters.put("placement", placement);
        // ecpm_payload always holds the literal value encrypt, whatever the caller passes.
        extraParameters.put("ecpm_payload", "encrypt");
        // Revenue is always reported in US dollars under the fixed mediation network constant;
        // monetizationNetwork names the network that earned it.
        AppsFlyerAdRevenue.logAdRevenue(monetizationNetwork, MediationNetwork.applovinmax, Currency.getInstance(Locale.US), revenue, extraParameters);
    }
}
