/*
 * Covers a given parent with a clickable full-screen page that shows a centered logo on a
 * background color. Being clickable, it takes every touch that lands on it, so the views below get
 * none while it is attached.
 */
package com.fenvabex.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvabex.R;

/**
 * The copyright splash: a full-screen page with the maker's logo over the SDK frame. While it
 * shows, touches stop at it.
 */
public class CopyrightView extends FrameLayout {

    private final ViewGroup parent;

    public CopyrightView(Activity activity, ViewGroup parent) {
        super(activity);
        this.parent = parent;
        setBackgroundResource(R.color.copyright_background);
        setClickable(true);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.copyright_logo);
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        // The view is added only when it has no parent, because adding a view that already has a
        // parent throws.
        if (getParent() == null) {
            parent.addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hide() {
        // Removes the view from whatever parent holds it now, which need not be the one given to
        // the constructor; a second hide does nothing.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
