/*
 * Checks the maker API calls made at the game's start against answers served from a temporary
 * folder and recorded by MakerServer, which tearDown stops after each test. Requests finish off
 * the main thread, so each step waits on the log: every request writes one line starting with
 * "Request " under the InitializeApi tag. Answers use an envelope of act, msg and data. The tests
 * cover which envelopes replace the stored value and how the version check drives the update
 * dialog.
 */
package com.fenvabex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.fenvabex.AppActivity;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.network.StandInAnswers;
import com.fenvabex.standin.MakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InitializeApiTest {

    private static final String API = "mgapi.gamestudio.example/";
    private static final String CHECK = "version-upgrade.gamestudio.example/check.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInAnswers answers;

    @Before
    public void setUp() throws Exception {
        // There is a new folder for each test, so files served in one test are never seen by
        // another.
        answers = new StandInAnswers(folder.getRoot());
    }

    @After
    public void tearDown() {
        MakerServer.stop();
    }

    private static String envelope(String data) {
        // data goes in as raw JSON, so a string has to carry its own quotes, and act is 1 with a
        // msg present.
        return "{\"act\":1,\"msg\":\"ok\",\"data\":" + data + "}";
    }

    /** Each request ends with one "Request success/failed" line: waits for the n-th. */
    private static void awaitAnswers(int n) throws InterruptedException {
        // This waits on the running total of lines in the test, not on new ones, so each step
        // passes the count of all requests made so far.
        StandInAnswers.await(n + " answers", () -> ShadowLog.getLogsForTag("InitializeApi").stream()
                .filter(log -> log.msg.startsWith("Request ")).count() >= n);
    }

    @Test
    public void theStartAsksTheMakerAndTheEngineGetsReviewStatusAndPraiseParams() throws Exception {
        answers.serve(API + "product_info.json", envelope("{\"products\":[]}"))
                .serve(API + "review_status.json", envelope("\"1\""))
                .serve(API + "praise_rewarded_param.json", envelope("{\"coins\":50}"))
                .serve(CHECK, envelope("{\"version\":\"1.0.0\",\"url\":\"https://www.gamestudio.example/get\"}"));

        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the update check waits 5 s
        awaitAnswers(4);

        List<String> asked = MakerServer.requests().stream().map(r -> r.host + r.path + "?" + r.query)
                .collect(Collectors.toList());
        // All four requests carry this same query of package, channel and version.
        String query = "?appId=com.fenvabex&channel=GOOGLE_PLAY&version=1.0.0";
        assertTrue(asked.toString(), asked.containsAll(List.of(API + "product_info" + query, API + "review_status" + query,
                API + "praise_rewarded_param" + query, "version-upgrade.gamestudio.example/check" + query)));
        MainModule main = ModuleProvider.get().getGameModule(MainModule.class);
        // The review status served as "1" and the praise object come back as text through 151 and
        // 148.
        assertEquals("1", main.onReceiveCppMessageAndReturn(151, "x"));
        assertEquals("{\"coins\":50}", main.onReceiveCppMessageAndReturn(148, "x"));
    }

    @Test
    public void onlyAWellFormedActOneAnswerReplacesTheData() throws Exception {
        InitializeApi api = new InitializeApi();
        // The cases are served in turn at the same path. Only the first has act 1 with a msg, and
        // the A it stores must survive the three others.
        String[] served = {
                envelope("\"A\""),                                 // kept
                "{\"act\":0,\"msg\":\"closed\",\"data\":\"B\"}",   // another act
                "{\"act\":1,\"data\":\"B\"}",                      // no msg
                "<html>busy</html>",                               // no envelope
        };
        for (int i = 0; i < served.length; i++) {
            answers.serve(API + "review_status.json", served[i]);
            api.requestReviewStatus();
            awaitAnswers(i + 1);
            assertEquals("after answer " + i, "A", api.reviewStatus);
        }
        // The envelope is well formed, yet the status stays A. The count still rises to 5, so this
        // failed request logs its line as well.
        answers.serve(API + "review_status.500.json", envelope("\"B\""));
        api.requestReviewStatus();
        awaitAnswers(5);
        assertEquals("A", api.reviewStatus);
        // A data of null counts as a proper answer and sets the status to "" instead of keeping A.
        answers.serve(API + "review_status.json", envelope("null"));
        api.requestReviewStatus();
        awaitAnswers(6);
        assertEquals("", api.reviewStatus);
    }

    @Test
    public void onlyANewerVersionShowsTheUpdateDialogWhoseButtonsOpenTheUrlOrClose() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity is set as the provider's activity, so the dialog and the started intent
        // are read from it without the game's start running.
        ModuleProvider.get().activity = activity;
        InitializeApi api = new InitializeApi();

        // 1.0 is not newer than the app's 1.0.0, so no dialog is shown.
        answers.serve(CHECK, envelope("{\"version\":\"1.0\",\"url\":\"https://www.gamestudio.example/get\"}"));
        api.checkUpdate();
        awaitAnswers(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 1.0.10 passes 1.0.0 at the third part, 10 against 0, so the dialog shows.
        answers.serve(CHECK, envelope("{\"version\":\"1.0.10\",\"url\":\"https://www.gamestudio.example/get\"}"));
        api.checkUpdate();
        awaitAnswers(2);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(later.isShowing());
        // The negative button closes the dialog and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same newer answer is still served, so this check shows a new dialog, and its
        // positive button starts an activity on the served URL.
        api.checkUpdate();
        awaitAnswers(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.gamestudio.example/get", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
