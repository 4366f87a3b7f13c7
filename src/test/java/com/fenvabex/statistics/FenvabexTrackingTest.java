/*
 * Checks the tracking service against a local HTTP server. Starting the game activity must post
 * install and sessionIn events, and pausing it must post sessionOut. Each post must go to
 * /v2/event_pre and carry a sign header. Requests are read back from MakerServer's log and
 * filtered to the tracking host, and actions() parses each body's actionType. The tests wait on
 * actions() because posts arrive off the test thread, and the server is stopped after every test
 * to free its ports.
 */
package com.fenvabex.statistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fenvabex.AppActivity;
import com.fenvabex.network.StandInAnswers;
import com.fenvabex.standin.MakerServer;
import com.fenvabex.statistics.api.TrackingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FenvabexTrackingTest {

    /**
     * Must match the key the manifest gives, because the test recomputes each sign from it.
     */
    private static final String APP_KEY = "fenvabex-track-app-key"; // the manifest's FENVABEX_TRACK_APP_KEY

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        MakerServer.stop();
    }

    /**
     * Requests to other hosts are dropped, so only tracking posts are counted and checked.
     */
    private static List<MakerServer.Request> tracked() {
        return MakerServer.requests().stream().filter(r -> r.host.equals("track.analytics.example"))
                .collect(Collectors.toList());
    }

    // The action types posted so far; install and sessionIn go out together, in either order.
    private static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (MakerServer.Request request : tracked()) {
            try {
                actions.add(new JSONObject(request.body).getString("actionType"));
            } catch (JSONException e) {
                // A body that is not JSON with an actionType fails the test, with the body as the
                // message.
                throw new AssertionError(request.body, e);
            }
        }
        return actions;
    }

    @Test
    public void aHostWithNoMetaDataStillGetsItsTrackingService() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the app's manifest meta-data, so the service has to be built without it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Building the service is the check: its constructor must not throw when meta-data is
        // null. The unregister call only gives the new object a place to go, since it was never
        // registered.
        app.unregisterActivityLifecycleCallbacks(new TrackingService(app, APP_KEY, -1, false, false, 0));
    }

    @Test
    public void theGameActivityPostsInstallSessionInAndOnPauseSessionOutEachSignedWithTheAppKey() throws Exception {
        // Answers the tracking path with an empty JSON object, from a file under the temporary
        // folder.
        new StandInAnswers(folder.getRoot()).serve("track.analytics.example/v2/event_pre.json", "{}");

        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        // Waits until both events appear, in whichever order they were posted.
        StandInAnswers.await("install and sessionIn", () -> actions().containsAll(List.of("install", "sessionIn")));
        // Pausing the activity is what sends sessionOut.
        game.pause();
        StandInAnswers.await("sessionOut", () -> actions().contains("sessionOut"));

        for (MakerServer.Request request : tracked()) {
            assertEquals("/v2/event_pre", request.path);
            // The expected sign is the MD5 of the raw body followed by the app key, as 32
            // lowercase hex digits. BigInteger with signum 1 reads the digest as positive, and
            // %032x keeps any leading zeros.
            byte[] md5 = MessageDigest.getInstance("MD5").digest((request.body + APP_KEY).getBytes(StandardCharsets.UTF_8));
            assertEquals(String.format("%032x", new BigInteger(1, md5)), request.sign);
        }
    }
}
