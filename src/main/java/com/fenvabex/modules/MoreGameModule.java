package com.fenvabex.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenvabex.R;

/**
 * Owns the "More games" button on the SDK frame. It starts hidden; the ads module hides it while
 * a banner shows and shows it again afterwards if it was visible before.
 */
public class MoreGameModule implements IModule {

    private Button moreGameButton;
    private boolean lastTimeVisible;

    @Override
    public void onActivityCreate() {
        Activity activity = ModuleProvider.get().activity;
        // MainModule (higher priority) has made the SDK frame by now.
        RelativeLayout frame = ModuleProvider.get().getGameModule(MainModule.class).getSdkFrameView();
        moreGameButton = new Button(activity);
        moreGameButton.setText(R.string.more_games);
        moreGameButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        frame.addView(moreGameButton, params);
    }

    public void showMoreGameButton() {
        if (moreGameButton != null) {
            moreGameButton.setVisibility(View.VISIBLE);
        }
    }

    /** Remembers whether the button was visible, for moreGameLastTimeIsVisible. */
    public void hideMoreGameButton() {
        if (moreGameButton != null) {
            lastTimeVisible = moreGameButton.getVisibility() == View.VISIBLE;
            moreGameButton.setVisibility(View.GONE);
        }
    }

    /** Whether the button was visible when it was last hidden. */
    public boolean moreGameLastTimeIsVisible() {
        return lastTimeVisible;
    }

    @Override
    public void onActivityDestroy() {
        moreGameButton = null;
        lastTimeVisible = false;
    }

    @Override
    public void onApplicationCreate() {
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void onReceiveCppMessage(int type, String str) {
    }

    @Override
    public String onReceiveCppMessageAndReturn(int type, String data) {
        return null;
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRestart() {
    }
}
