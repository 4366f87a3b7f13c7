// Stand-in for the AppsFlyer ad revenue add-on: not the real library (which is not served here); only the members this program calls.
package com.appsflyer.adrevenue.adnetworks;

/** The kind of ad a revenue came from (the program's three formats). */
public enum AppsFlyerAdNetworkEventType {
    BANNER, INTERSTITIAL, REWARDED
}
