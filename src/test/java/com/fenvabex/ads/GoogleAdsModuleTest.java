/*
 * Drives the ads module the way the engine does. send posts a message with tag 0 and then idles 50
 * ms so layout runs, ask reads an answer synchronously, and engineTypes lists what Java sent back,
 * limited to the ad types. Each test gets an activity that was set up after the clock moved 100 s
 * on, with its ad loads run and the engine's log cleared. Time moves only through the main
 * looper's idleFor, so cool-downs and background gaps are measured in idled milliseconds.
 */
package com.fenvabex.ads;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenvabex.AppActivity;
import com.fenvabex.utils.AdsUtils;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GoogleAdsModule as the engine reaches it through WJUtils, on the AdMob stand-in. Its packages are instrumented so
 * that their System.currentTimeMillis is the test's clock, which idleFor moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.fenvabex.google", "com.fenvabex.utils"})
public class GoogleAdsModuleTest {

    // The test keeps the controller, not only the activity, so background() can drive the
    // lifecycle.
    private ActivityController<AppActivity> controller;

    @Before
    public void start() {
        // The host's sound device, as in the start: every sound loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The test clock starts near 0, a device's far from it: move it on, so that 0 (never shown,
        // never paused) is long past, as on a device.
        idle(100_000);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle(0); // the ads load
        // The log is cleared after the loads, so messages sent during setup never appear in a
        // test's type lists.
        Cocos2dxEngine.clear();
    }

    @Test
    public void bannerShowsAtTheAskedEdgeAndHides() {
        // A third field of -1 asks for the top edge, and 57 answers Y while the banner shows.
        send(12, "0,0,-1");
        assertEquals("Y", ask(57));
        View container = bannerContainer();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(0, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(0, container.getTop());
        AdView ad = (AdView) ((ViewGroup) container).getChildAt(0);
        // The ad's height is 50 dp in pixels: 50 at density 1, and 100 at density 2.
        assertEquals(Math.round(50 * ad.getResources().getDisplayMetrics().density), ad.getHeight());

        // Any other position is the bottom, and the top rule is cleared.
        send(12, "0,0,1");
        lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(0, lp.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        // At the bottom edge the container's bottom equals its parent's height once the layout
        // frame that send idles for has run.
        assertEquals(((View) container.getParent()).getHeight(), container.getBottom());

        send(13, "");
        assertEquals("N", ask(57));
        // After 13 the container stays in the frame but becomes GONE, and 57 turns to N.
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void rewardedVideoReportsShownRewardDismissedAndReloads() {
        assertEquals("1", ask(52));
        send(51, "");
        // The order of the three types is compared exactly, so a change in the order of the
        // callbacks fails here.
        assertEquals(List.of(54, 53, 55), engineTypes());
        // Only send's 50 ms idle lies between the two asks, so the reload has to have answered
        // within it.
        assertEquals("1", ask(52));
    }

    @Test
    public void interstitialFollowsTriggerAndNinetySecondCoolDown() {
        // 118 answers 1 once an interstitial has loaded.
        assertEquals("1", ask(118));
        send(31, "1"); // trigger 0: play game
        send(2000, "1"); // trigger 1
        assertEquals(List.of(), engineTypes());

        send(31, "0");
        // Only 31 with text 0 shows one; the earlier triggers sent nothing.
        assertEquals(List.of(119, 120), engineTypes());
        Cocos2dxEngine.clear();

        idle(2_000); // the next one has loaded
        assertEquals("1", ask(118));
        // This show comes 2 s after the first one and sends nothing, which the empty check below
        // covers too.
        send(31, "0");
        idle(85_000);
        send(2000, "4");
        // Counting from the first interstitial, 2 s + 85 s plus the idles of send stays under 90
        // s, so trigger 4 is still held back.
        assertEquals(List.of(), engineTypes());

        idle(4_000); // 91 s since the last one closed
        send(2000, "4");
        assertEquals(List.of(119, 120), engineTypes());
    }

    @Test
    public void resumeTriggerNeedsNinetySecondsInTheBackground() {
        // This relies on the 100 s the clock moved in start.
        send(2000, "2"); // never paused: the gap is the resume stamp itself
        assertEquals(List.of(119, 120), engineTypes());
        Cocos2dxEngine.clear();

        background(89_000);
        send(2000, "2");
        assertEquals(List.of(), engineTypes());

        background(90_000);
        send(2000, "2");
        assertEquals(List.of(119, 120), engineTypes());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void answersBannerSizeAndNoOtherAds() {
        // At xhdpi the density is 2, so the 50 dp banner comes back as 100 in the second field.
        assertEquals("{0,100}", ask(102));
        assertEquals("N", ask(136));
    }

    @Test
    public void paidBannerEventReportsRevenueJson() throws Exception {
        send(12, "0,0,-1");
        AdView ad = (AdView) ((ViewGroup) bannerContainer()).getChildAt(0);

        // With an empty currency code no engine message is sent.
        ad.getOnPaidEventListener().onPaidEvent(new AdValue("", 2_500_000));
        assertEquals(List.of(), engineTypes());

        ad.getOnPaidEventListener().onPaidEvent(new AdValue("USD", 2_500_000));
        // 2,500,000 micros divided by 1,000,000 gives the 2.5 in adRevenue; tag 0 comes from send.
        List<Cocos2dxEngine.Message> got = adMessages();
        assertEquals(1, got.size());
        assertEquals(188, got.get(0).type);
        assertEquals(0, got.get(0).tag);
        JSONObject json = new JSONObject(got.get(0).text);
        assertEquals("1", json.getString("adFormat"));
        assertEquals("2.5", json.getString("adRevenue"));
        assertEquals("USD", json.getString("adCurrency"));
        assertEquals("Stand-in", json.getString("adNetwork"));
    }

    // Pausing and stopping, idling, then starting and resuming makes the idled milliseconds the
    // background gap the module sees.
    private void background(long millis) {
        controller.pause().stop();
        idle(millis);
        controller.start().resume();
    }

    // Returns the first child of the SDK frame that is a group whose first child is an AdView; the
    // test fails if there is none.
    private View bannerContainer() {
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof AdView) {
                return child;
            }
        }
        throw new AssertionError("no banner under sdk_frame");
    }

    private static void send(int type, String text) {
        WJUtils.receiveCppMessage(type, 0, text);
        idle(50); // and a frame: the layout
    }

    private static String ask(int type) {
        // The answer comes from the first module that returns a non-null value; if none does, it
        // is "".
        return WJUtils.receiveCppMessageAndReturn(type, "x");
    }

    /** The ad messages the engine got (other modules' messages left out). */
    private static List<Cocos2dxEngine.Message> adMessages() {
        List<Cocos2dxEngine.Message> ads = new ArrayList<>();
        for (Cocos2dxEngine.Message message : Cocos2dxEngine.received()) {
            // Only these types count, so messages from other modules cannot upset the exact list
            // comparisons.
            if (List.of(53, 54, 55, 119, 120, 188).contains(message.type)) {
                ads.add(message);
            }
        }
        return ads;
    }

    private static List<Integer> engineTypes() {
        List<Integer> types = new ArrayList<>();
        for (Cocos2dxEngine.Message message : adMessages()) {
            types.add(message.type);
        }
        return types;
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks that fall due while the clock moves by millis; idle(0) runs
        // only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
