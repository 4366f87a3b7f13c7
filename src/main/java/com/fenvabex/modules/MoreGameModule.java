package com.fenvabex.modules;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenvabex.R;
import com.fenvabex.iap.AbstractGameIapModule;

/**
 * Owns the "More games" button on the SDK frame. It starts hidden; the ads module hides it while
 * a banner shows and shows it again afterwards if it was visible before.
 */
public class MoreGameModule extends AbstractGameIapModule {

    private Button moreGameButton;
    private boolean lastTimeVisible;

    @Override
    public void onActivityCreate() {
        Activity activity = ModuleProvider.get().activity;
        // MainModule (higher priority) has made the SDK frame by now.
        RelativeLayout frame = ModuleProvider.get().getGameModule(MainModule.class).getSdkFrameView();
        moreGameButton = new Button(activity);
        moreGameButton.setText(R.string.more_games);
        // Stays hidden until showMoreGameButton is called.
        moreGameButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the button in the frame's bottom-right corner.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        frame.addView(moreGameButton, params);
    }

    public void showMoreGameButton() {
        // Null before onActivityCreate and after onActivityDestroy, when showing and hiding do
        // nothing.
        if (moreGameButton != null) {
            moreGameButton.setVisibility(View.VISIBLE);
        }
    }

    /** Remembers whether the button was visible, for moreGameLastTimeIsVisible. */
    public void hideMoreGameButton() {
        if (moreGameButton != null) {
            // Read before hiding; after GONE below it would always be false.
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
        // Cleared with the activity, so the next activity's button does not inherit the old
        // visible state.
        moreGameButton = null;
        lastTimeVisible = false;
    }
}
