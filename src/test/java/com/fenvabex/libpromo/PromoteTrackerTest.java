/*
 * Tests PromoteTracker: clicks and installs are posted to Constants.TRACKER_URL and answered by
 * MakerServer from a folder where setUp writes one fixed success answer for tracker.json.
 * tracker() keeps only requests whose host starts with "gamepromote.". await(n) pumps the main
 * looper until n such requests have arrived and parses the n-th body. age() rewrites localTime on
 * cached clicks through the private static TRACKER and its caches list, which moves a click inside
 * or outside the 30-minute install window.
 */
package com.fenvabex.libpromo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvabex.libpromo.tracker.PromoteTracker;
import com.fenvabex.libpromo.tracker.TrackerRequestBean;
import com.fenvabex.standin.MakerServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Promote tracking events through the stand-in server at Constants.TRACKER_URL. */
@RunWith(RobolectricTestRunner.class)
public class PromoteTrackerTest {

    @Rule
    public TemporaryFolder answers = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The folder is the tracker's host and tracker.json answers its "/tracker" path.
        answers.newFolder("gamepromote.gamestudio.example");
        Files.write(answers.getRoot().toPath().resolve("gamepromote.gamestudio.example/tracker.json"),
                "{\"act\":1,\"msg\":\"ok\",\"data\":\"\"}".getBytes(StandardCharsets.UTF_8));
        MakerServer.start(answers.getRoot().getPath());
    }

    @After
    public void tearDown() {
        MakerServer.stop();
    }

    /** The requests that reached the tracker (the app's own tracking posts go to the same stand-in). */
    private static List<MakerServer.Request> tracker() {
        List<MakerServer.Request> requests = new ArrayList<>();
        for (MakerServer.Request request : MakerServer.requests()) {
            if (request.host.startsWith("gamepromote.")) requests.add(request);
        }
        return requests;
    }

    /** Waits until the tracker has got count requests; returns the last as its JSON body. */
    private static JSONObject await(int count) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (tracker().size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout get(count - 1) throws IndexOutOfBoundsException, so a missing request fails
        // here.
        return new JSONObject(tracker().get(count - 1).body);
    }

    /** Makes the cached click for app look minutes old. */
    @SuppressWarnings("unchecked")
    private static void age(String app, int minutes) throws Exception {
        Field tracker = PromoteTracker.class.getDeclaredField("TRACKER");
        Field caches = PromoteTracker.class.getDeclaredField("caches");
        tracker.setAccessible(true);
        caches.setAccessible(true);
        // For example, minutes 31 gives a time 1,860,000 ms before now, written in the yyyy-MM-dd
        // HH:mm:ss pattern.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - minutes * 60_000L));
        // Every cached bean of the app is changed, so all of its clicks age together.
        for (TrackerRequestBean bean : (List<TrackerRequestBean>) caches.get(tracker.get(null))) {
            if (bean.getPromotedAppId().equals(app)) bean.setLocalTime(time);
        }
    }

    @Test
    public void clickReachesTheTrackerSignedAndAnInstallWithinHalfAnHourIsSentAsInstall() throws Exception {
        PromoteTracker.trackInter().trackClick("com.other.game");
        JSONObject click = await(1);
        PromoteTracker.trackInstalledEvent("com.other.game");
        JSONObject install = await(2);

        MakerServer.Request sent = tracker().get(0);
        assertEquals(Constants.TRACKER_URL, "https://" + sent.host + sent.path);
        // The expected sign is the MD5 of the body followed by "com.fenvabex", in hex. BigInteger
        // drops leading zeros, so %32s and replacing spaces with '0' restore 32 digits; a digest
        // starting with byte 0x0a gives 31 hex digits starting "a", which become "0a...".
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((sent.body + "com.fenvabex").getBytes(StandardCharsets.UTF_8))).toString(16);
        assertEquals(String.format("%32s", md5).replace(' ', '0'), sent.sign);
        assertEquals("click com.other.game 1 com.fenvabex GOOGLE_PLAY Android", click.getString("actionType") + " "
                + click.getString("promotedAppId") + " " + click.getString("currentEntry") + " "
                + click.getString("appId") + " " + click.getString("channel") + " " + click.getString("deviceType"));
        assertEquals("install", install.getString("actionType"));
        // The install reuses the cached click's localTime, which shows it is built from that
        // click.
        assertEquals(click.getString("localTime"), install.getString("localTime"));
        assertEquals("POST", tracker().get(1).method);
    }

    @Test
    public void installNeedsOneClickOfTheLastThirtyMinutesAndUsesItOnce() throws Exception {
        // Expected trace: two clicks on "a" from entries 2 and 3; the install takes the latest,
        // entry 3; the second install of "a" sends nothing; "b" is aged past the window, so no
        // install is sent for it; "c" stays inside the window and sends its install with entry 1.
        PromoteTracker.trackMoreGame().trackClick("a");
        await(1);
        PromoteTracker.trackMoreGameEntry().trackClick("a");
        await(2);
        PromoteTracker.trackInstalledEvent("a");
        await(3);
        PromoteTracker.trackInstalledEvent("a"); // the click went with the first install
        PromoteTracker.trackVideoAttachEntry().trackClick("b");
        await(4);
        // At 31 minutes the click of "b" is outside the window, so the install on the next line
        // must send nothing.
        age("b", 31);
        PromoteTracker.trackInstalledEvent("b");
        PromoteTracker.trackInter().trackClick("c");
        await(5);
        age("c", 29);
        PromoteTracker.trackInstalledEvent("c");
        await(6);
        // The show gives a last request to wait for, after the installs that must not be sent.
        PromoteTracker.trackInter().trackShow("end");
        await(7);

        List<String> sent = new ArrayList<>();
        for (MakerServer.Request request : tracker()) {
            JSONObject body = new JSONObject(request.body);
            sent.add(body.getString("actionType") + " " + body.getString("promotedAppId") + " "
                    + body.getString("currentEntry"));
        }
        assertEquals(List.of("click a 2", "click a 3", "install a 3", "click b 4", "click c 1", "install c 1",
                "show end 1"), sent);
    }
}
