package com.fenvabex.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

import java.util.List;

/**
 * The screen's notch, from the window's display cutout (API 28 on; none before).
 */
public final class NotchUtils {

    private static final NotchUtils INSTANCE = new NotchUtils();

    private NotchUtils() {
    }

    public static NotchUtils getInstance() {
        return INSTANCE;
    }

    public boolean isNotchScreen(Window window) {
        return cutout(window) != null;
    }

    /** The notch's rect in screen pixels, or null when there is none. */
    public Rect getNotchProperties(Window window) {
        DisplayCutout cutout = cutout(window);
        if (cutout == null) {
            return null;
        }
        List<Rect> rects = cutout.getBoundingRects();
        // When a screen has several cutouts, only the first is returned.
        return rects.isEmpty() ? null : rects.get(0);
    }

    private static DisplayCutout cutout(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || window == null) {
            return null;
        }
        // Root insets are null until the decor view is attached, so before then the screen reads
        // as having no notch.
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}
