package com.fenvabex.libpromo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenvabex.libpromo.api.PromoteDataRequestImp;
import com.fenvabex.libpromo.api.PromoteRequestCallback;
import com.fenvabex.standin.MakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Ad data requests against the stand-in server at a local url. */
@RunWith(RobolectricTestRunner.class)
public class PromoteDataRequestImpTest {

    /**
     * Target bean whose field names match the JSON keys; the "extra" key in the first answer has
     * no field and must not break mapping.
     */
    public static class Ad {
        public String appId;
        public int weight;
    }

    @Rule
    public TemporaryFolder answers = new TemporaryFolder();
    private PromoteDataRequestImp<Ad> api;

    @Before
    public void setUp() throws Exception {
        // Answers are read from the fresh temporary folder of this test, so files from another
        // test are not served.
        MakerServer.start(answers.getRoot().getPath());
        api = new PromoteDataRequestImp<>(Robolectric.buildActivity(Activity.class).get(), Ad.class);
    }

    @After
    public void tearDown() {
        MakerServer.stop();
    }

    /** A local url answered with body. */
    private String url(String name, String body) throws Exception {
        File file = new File(answers.getRoot(), "127.0.0.1/" + name + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes("UTF-8"));
        return "http://127.0.0.1/" + name;
    }

    /**
     * Returns quietly after 10 s with result[0] still null, so a timeout shows up as a failure on
     * the null result in the calling test.
     */
    private static void awaitMain(Object[] result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Posts the ad request; returns the bean, "null" or "failed: message". */
    private Object request(String name, String body) throws Exception {
        Object[] result = new Object[1];
        api.requestPromoteAd(url(name, body), "{\"slot\":\"inter\"}", new PromoteRequestCallback<Ad>() {
            @Override
            public void onSuccess(Ad data) {
                // A null bean is stored as the string "null" because a null entry means nothing
                // has arrived yet.
                result[0] = data == null ? "null" : data;
            }

            @Override
            public void onFailed(String message) {
                result[0] = "failed: " + message;
            }
        });
        awaitMain(result);
        return result[0];
    }

    @Test
    public void requestPromoteAdMapsTheDataOfActOne() throws Exception {
        Ad ad = (Ad) request("ad", "{\"act\":1,\"msg\":\"ok\",\"data\":{\"appId\":\"com.other.game\",\"weight\":3,\"extra\":1}}");

        assertEquals("com.other.game", ad.appId);
        assertEquals(3, ad.weight);
        MakerServer.Request sent = MakerServer.requests().get(0);
        assertEquals("POST /ad {\"slot\":\"inter\"}", sent.method + " " + sent.path + " " + sent.body);
    }

    @Test
    public void emptyDataIsSuccessWithoutBeanAndOtherActsOrBadBodiesFail() throws Exception {
        // An empty-string "data" counts as success with no bean; act 0 fails and carries "msg"
        // inside the message; a non-JSON body, a missing "data" and a field of the wrong type all
        // fail as parse errors.
        assertEquals("null", request("empty", "{\"act\":1,\"msg\":\"ok\",\"data\":\"\"}"));
        assertEquals("failed: Server callback error (no ad here). ",
                request("act0", "{\"act\":0,\"msg\":\"no ad here\",\"data\":\"\"}"));
        assertEquals("failed: Parser data json failed. ", request("html", "<html>busy</html>"));
        assertEquals("failed: Parser data json failed. ", request("nodata", "{\"act\":1,\"msg\":\"ok\"}"));
        assertEquals("failed: Parser data json failed. ",
                request("badfield", "{\"act\":1,\"msg\":\"ok\",\"data\":{\"weight\":\"x\"}}"));
        // An empty body gives "Callback is null." rather than the parse failure.
        assertEquals("failed: Callback is null.", request("blank", ""));
    }

    @Test
    public void requestPromoteNotShowPopSendsChannelAppIdAndUdid() throws Exception {
        api.requestPromoteNotShowPop(url("not_show_pop", "{\"act\":1}"), "GOOGLE_PLAY", "com.other.game", "udid-1");

        // The call takes no callback, so the test polls the server's request list instead of the
        // main looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (MakerServer.requests().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        MakerServer.Request sent = MakerServer.requests().get(0);
        assertEquals("GET /not_show_pop channel=GOOGLE_PLAY&appId=com.other.game&udid=udid-1",
                sent.method + " " + sent.path + " " + sent.query);
    }
}
