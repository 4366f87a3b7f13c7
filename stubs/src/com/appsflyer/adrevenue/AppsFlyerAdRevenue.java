// Stand-in for the AppsFlyer ad revenue add-on: not the real library (which is not served here); only the members this program calls.
package com.appsflyer.adrevenue;

import android.app.Application;
import android.util.Log;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.Map;

/** Sends nothing anywhere: initialize and each logged revenue are printed to the log (tag AppsFlyerAdRevenue). */
public class AppsFlyerAdRevenue {
    private static final String TAG = "AppsFlyerAdRevenue";
    private static AppsFlyerAdRevenue initialized;

    private AppsFlyerAdRevenue() {
    }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        initialized = adRevenue;
        Log.i(TAG, "initialize");
    }

    /** Before initialize the revenue is dropped, with a warning. */
    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork, Currency currency,
            Double revenue, Map<String, String> extraParameters) {
        if (initialized == null) {
            Log.w(TAG, "logAdRevenue before initialize: dropped");
            return;
        }
        Log.i(TAG, "logAdRevenue " + monetizationNetwork + " " + mediationNetwork + " " + revenue + " "
                + currency.getCurrencyCode() + " " + extraParameters);
    }

    public static class Builder {
        public Builder(Application application) {
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue();
        }
    }
}
