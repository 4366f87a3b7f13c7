// Stand-in for Google Mobile Ads: not the real SDK (which is not served here); only the members this program calls.
package com.google.android.gms.ads;

/** Never fired by the stand-in itself; a test may fire the listener it reads back from an ad. */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
