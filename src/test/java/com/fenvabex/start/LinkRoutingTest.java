/*
 * Routes links through GameUtils.openUrl and LinkHelper.openUrl, and most checks run for both.
 * open calls one of the two and returns the next started intent. channel writes FENVABEX_CHANNEL
 * into the app's package metadata, which picks the store that a market link goes to. Each test
 * builds a fresh AppActivity, after setting ShadowMediaPlayer to report 300 ms for any source.
 */
package com.fenvabex.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.fenvabex.AppActivity;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LinkHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** GameUtils.openUrl and LinkHelper.openUrl: in-app window, web page or the channel's store. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    private Activity activity;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private Intent open(boolean linkHelper, String url) {
        if (linkHelper) {
            LinkHelper.openUrl(activity, url);
        } else {
            GameUtils.openUrl(activity, url);
        }
        // null when nothing was started, as when an in-app window opens.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void channel(String channel) {
        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // Changes the metadata in place, so the next open reads the new channel.
        metaData.putString("FENVABEX_CHANNEL", channel);
    }

    @Test
    public void webPagesAndGooglePlayStoreOpenAsViewIntents() {
        for (boolean linkHelper : new boolean[]{false, true}) {
            Intent web = open(linkHelper, "https://www.gamestudio.example/a?b=1");
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals("https://www.gamestudio.example/a?b=1", web.getDataString());
            // The flags are exactly NEW_TASK, nothing more.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, web.getFlags());

            Intent store = open(linkHelper, "appmarket://details?id=com.example.game");
            // appmarket is rewritten to market, and with the default channel no store package is
            // set.
            assertEquals("market://details?id=com.example.game", store.getDataString());
            assertNull(store.getPackage()); // GOOGLE_PLAY: the default store
        }
    }

    @Test
    public void threeBarsOpenTheFirstPartInTheInAppWindow() {
        // The text after three bars is dropped and no activity starts; the window opens once the
        // main looper runs.
        assertNull(open(false, "https://www.gamestudio.example/p|||more"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment window = activity.getFragmentManager().findFragmentByTag("WebDialogFragment");
        assertEquals("https://www.gamestudio.example/p", window.getArguments().getString("url"));
        // An unknown URL gets an empty title.
        assertEquals("", window.getArguments().getString("title"));

        assertNull(open(true, "https://www.gamestudio.example/privacy|||more"));
        shadowOf(Looper.getMainLooper()).idle();
        window = activity.getFragmentManager().findFragmentByTag("WebDialogFragment");
        // Through LinkHelper the privacy URL is given its title instead of an empty one.
        assertEquals("Privacy Policy", window.getArguments().getString("title"));
    }

    @Test
    public void marketUrlsGoToTheChannelsStore() {
        String url = "market://details?id=com.example.game";
        // Channel, expected store package and expected data; one channel also appends a caller
        // parameter holding the app's package.
        String[][] routes = {
                {"HUAWEI_GAME", "com.huawei.appmarket", url},
                {"XIAOMI", "com.xiaomi.market", url},
                {"VIVO", "com.bbk.appstore", url},
                {"OPPO", "com.oppo.market", url + "&caller=com.fenvabex"},
        };
        for (boolean linkHelper : new boolean[]{false, true}) {
            for (String[] route : routes) {
                // The channel is set on each pass, so the last one is still set for the lines
                // after the loops.
                channel(route[0]);
                Intent intent = open(linkHelper, url);
                assertEquals(route[0], route[1], intent.getPackage());
                assertEquals(route[0], route[2], intent.getDataString());
            }
        }
        // OPPO's newer store, where it is installed.
        PackageInfo heytap = new PackageInfo();
        heytap.packageName = "com.heytap.market";
        // With that package installed and the loop's last channel still set, both paths send the
        // link to it.
        shadowOf(activity.getPackageManager()).installPackage(heytap);
        assertEquals("com.heytap.market", open(false, url).getPackage());
        assertEquals("com.heytap.market", open(true, url).getPackage());
    }
}
