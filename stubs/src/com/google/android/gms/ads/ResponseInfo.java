// Stand-in for Google Mobile Ads: not the real SDK (which is not served here); only the members this program calls.
package com.google.android.gms.ads;

/** What a loaded ad came from: here always the stand-in itself. */
public class ResponseInfo {
    private final AdapterResponseInfo loadedAdapterResponseInfo = new AdapterResponseInfo();

    /**
     * Never null here; the real method may return null.
     */
    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
