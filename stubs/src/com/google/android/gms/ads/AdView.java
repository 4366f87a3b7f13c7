// Stand-in for Google Mobile Ads: not the real SDK (which is not served here); only the members this program calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view. A load always succeeds (reported on the main thread, unless destroyed first); a loaded banner
 * takes its ad size and shows one plain light grey rectangle of that size; before that it takes no room.
 */
public class AdView extends View {
    private String adUnitId;
    private AdListener adListener;
    private AdSize adSize;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * May be set again here; the real AdView throws IllegalStateException when its ad size is set
     * a second time.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /** Null until the first load succeeds. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            responseInfo = new ResponseInfo();
            setBackgroundColor(Color.LTGRAY);
            requestLayout();
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
        responseInfo = null;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (responseInfo == null || adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.widthDp * density), Math.round(adSize.heightDp * density));
    }
}
