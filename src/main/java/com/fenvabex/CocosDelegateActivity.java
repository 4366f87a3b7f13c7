/*
 * Base Cocos2d-x activity that keeps the navigation bar hidden and letterboxes the GL view on tall
 * screens. During creation, a screen counts as tall when any of three display-metric sources gives
 * a long-to-short side ratio of at least 1.8. On a tall screen it shrinks the real display size to
 * a 1.77 ratio and centres the GL view at that size. If the app defines the color resource
 * game_frame_background, that color fills the uncovered frame. Immersive hiding is reapplied on
 * create, resume and each focus change.
 */
package com.fenvabex;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CocosDelegateActivity extends Cocos2dxActivity {
    private static final String TAG = CocosDelegateActivity.class.getSimpleName();
    /**
     * Target long-to-short ratio for the letterboxed surface, kept below the 1.8 threshold that
     * marks a device as tall.
     */
    private static final float RATIO = 1.77F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hideNavigation();
        if (isAllScreenDevice()) {
            Log.d(TAG, "is all screen device.");
            DisplayMetrics realMetrics = new DisplayMetrics();
            // getRealMetrics includes the area taken by system bars, so the letterbox is sized
            // from the whole panel. Before API 17 only the narrower getMetrics is available.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            } else {
                getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
            }

            Point point = new Point(realMetrics.widthPixels, realMetrics.heightPixels);
            // convert changes this Point in place. On a 2340x1080 landscape panel the width
            // becomes (int)(1080 * 1.77) = 1911, so the view is 1911x1080, centred with bars on
            // both sides.
            point = convert(point);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(point.x, point.y);
            params.gravity = Gravity.CENTER;

            getGLSurfaceView().setLayoutParams(params);
            mFrameLayout.getChildAt(0).setVisibility(View.GONE);
            // getIdentifier returns 0 when the app has no such color, and then the background is
            // left as it is.
            int frameColor = getResources().getIdentifier("game_frame_background", "color", getPackageName());
            if (frameColor != 0) {
                // From API 23 the theme-aware getColor overload is used; older releases only have
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mFrameLayout.setBackgroundColor(getResources().getColor(frameColor, getTheme()));
                } else {
                    mFrameLayout.setBackgroundColor(getResources().getColor(frameColor));
                }
            }
        }else {
            Log.d(TAG, "is not all screen device.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.hideNavigation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hideNavigation();
    }

    /**
     * Tries the WINDOW_SERVICE display, then the activity's own window manager, then resource
     * metrics. It returns true at the first source whose ratio reaches 1.8. If the service is
     * null, the starting value of 1.7 is below the threshold, so the next source is checked. A
     * 2160x1080 panel gives 2.0 (tall); a 1920x1080 panel gives about 1.78 (not tall).
     */
    private boolean isAllScreenDevice() {
        Log.d(TAG, "get screen ratio start...");
        float ratio = 1.7F;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            ratio = this.calculateRatio(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        if (ratio >= 1.8F) {
            return true;
        } else {
            Display display = this.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            ratio = this.calculateRatio(displayMetrics.widthPixels, displayMetrics.heightPixels);
            if (ratio >= 1.8F) {
                return true;
            } else {
                displayMetrics = this.getResources().getDisplayMetrics();
                ratio = this.calculateRatio(displayMetrics.widthPixels, displayMetrics.heightPixels);
                return ratio >= 1.8F;
            }
        }
    }

    /**
     * In landscape only the width is capped. Otherwise, including square sizes, the height is set
     * from the width, so a 1080x2400 portrait size becomes 1080x1911.
     */
    public Point convert(Point size) {
        if(size.x > size.y) {
            size.x = (int) (size.y * RATIO);
        } else {
            size.y = (int) (size.x * RATIO);
        }

        return size;
    }

    /**
     * Always divides the longer side by the shorter one, so the result does not depend on
     * orientation and is at least 1 for positive sizes.
     */
    private float calculateRatio(int width, int height) {
        Log.d(TAG, "wh = " + width + " * " + height);
        float wh;
        if (width > height) {
            wh = (float) width / height;
        } else {
            wh = (float) height / width;
        }

        Log.d(TAG, "wh ratio = " + wh);
        return wh;
    }

    /**
     * With IMMERSIVE_STICKY a swipe shows the bars only for a moment before they hide again. The
     * LAYOUT flags let content lay out behind the bars. Below API 19 nothing is changed.
     */
    private void hideNavigation() {
        View decorView = getWindow().getDecorView();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
