package com.fenvabex.utils;

/**
 * Unit conversions on the screen's density.
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int dip2px(float dp) {
        float density = AppHelper.getApplication().getResources().getDisplayMetrics().density;
        // Example: 10dp at density 2.625 is 26.25, plus 0.5 is 26.75, cut to 26.
        return (int) (dp * density + 0.5f);
    }
}
