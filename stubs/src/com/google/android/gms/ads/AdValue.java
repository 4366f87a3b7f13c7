// Stand-in for Google Mobile Ads: not the real SDK (which is not served here); only the members this program calls.
package com.google.android.gms.ads;

/**
 * A paid event's value. The stand-in makes none itself (no revenue is invented): a test builds one and hands it to
 * an ad's OnPaidEventListener.
 */
public class AdValue {
    private final String currencyCode;
    private final long valueMicros;

    public AdValue(String currencyCode, long valueMicros) {
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
