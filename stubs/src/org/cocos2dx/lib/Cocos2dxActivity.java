// Stand-in for the Cocos2d-x engine's activity: not the real engine. Its content is the frame
// layout mFrameLayout holding a full-size backdrop (first child) and the engine's GL view
// (a plain placeholder, see Cocos2dxGLSurfaceView).
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    protected FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup.LayoutParams full = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(full);
        View backdrop = new View(this);
        backdrop.setBackgroundColor(Color.BLACK);
        mFrameLayout.addView(backdrop, new FrameLayout.LayoutParams(full));
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(full));
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }
}
