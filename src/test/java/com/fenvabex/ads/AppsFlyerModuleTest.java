/*
 * Checks that AppsFlyer is initialized by the application's start and started only once the game
 * activity is set up, judging by the messages in ShadowLog. logged() rebuilds its list on each
 * call, so every check sees all the lines logged so far.
 */
package com.fenvabex.ads;

import com.appsflyer.AppsFlyerLib;
import com.fenvabex.AppActivity;
import com.fenvabex.libraryappsflyer.AppsFlyerReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** AppsFlyerModule on the real AppsFlyer library. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerModuleTest {

    @Test
    public void initAtAppStartThenStartWithTheActivity() {
        assertTrue(logged().contains("AppsFlyer init"));
        assertFalse(logged().contains("AppsFlyer start"));

        // Gives every media source a 300 ms length and no preparation delay, so the sounds the
        // activity loads during setup have media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertTrue(logged().contains("AppsFlyer start"));
        assertFalse(AppsFlyerLib.getInstance().isStopped());

        // This call only has to run without throwing once the library has started.
        AppsFlyerReport.reportIap(activity, "com.fenvabex.product", "USD", "0.99");
    }

    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            messages.add(item.msg);
        }
        return messages;
    }
}
