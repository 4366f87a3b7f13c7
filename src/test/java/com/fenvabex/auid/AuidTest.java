package com.fenvabex.auid;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.fenvabex.AppActivity;
import com.fenvabex.auid.bean.AuidInfo;
import com.fenvabex.auid.bean.AuidType;
import com.fenvabex.auid.openid.OpenIdManager;
import com.fenvabex.utils.DeviceUtils;

import org.OpenUDID.OpenUDID_manager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import wj.utils.WJUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unique-id chain that MyApplication starts, OpenUDID, the device id and the open id. */
@RunWith(RobolectricTestRunner.class)
public class AuidTest {

    private Context app;
    private final List<AuidInfo> found = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until done (the Play services clients answer from other threads). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The line the chain logs when it ends in an id, from MyApplication's own start. */
    private static String startResult() throws InterruptedException {
        String[] line = {null};
        waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WJUtils#Auid")) {
                if (item.msg.startsWith("Unique id found: ")) {
                    line[0] = item.msg;
                }
            }
            return line[0] != null;
        });
        return line[0];
    }

    /** Runs the chain again (once the start's own run has ended) with these sources. */
    private AuidInfo runChain(Options options) throws InterruptedException {
        AuidManager.INSTANCE.release();
        AuidManager.INSTANCE.setContext(app).setOptions(options).setCallback(found::add).initUniqueId();
        waitFor(() -> !found.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        assertEquals(found.get(0), AuidManager.INSTANCE.getUniqueIdInfo());
        return found.get(0);
    }

    @Test
    public void startEndsInPseudoIdWithoutAndroidId() throws InterruptedException {
        String pseudo = AuidManager.INSTANCE.<com.fenvabex.auid.idprovider.UniqueIdProvider>getIdProvider(AuidType.PSEUDO_ID)
                .getUniqueId(app);
        assertEquals("Unique id found: PSEUDO_ID " + pseudo, startResult());
        assertTrue(AuidManager.INSTANCE.isUniqueIdInitialized());
        assertEquals(AuidType.PSEUDO_ID, AuidManager.INSTANCE.getUniqueIdInfo().getType());
    }

    @Test
    public void appSetIdFailsAndChainReachesAndroidId() throws InterruptedException {
        startResult();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a71be0d4e55");
        // MyApplication's sources: the app-set id (Play services absent here: fails), then the Android id.
        AuidInfo info = runChain(new Options.Builder().enableGoogleSetID(true).enableAndroidID(true).build());
        assertEquals(new AuidInfo("9f3c2a71be0d4e55", AuidType.ANDROID_ID), info);
    }

    @Test
    public void sourcesOffOrFailingGoOnToTheSamePseudoId() throws InterruptedException {
        String start = startResult();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a71be0d4e55");
        // OAID (no code), the ad id (no Play services), the app-set id and IMEI fail; the Android id is off.
        AuidInfo info = runChain(new Options.Builder().enableOAID(true).enableGoogleID(true)
                .enableGoogleSetID(true).enableIMEI(true).enableAndroidID(false).build());
        assertEquals(start, "Unique id found: PSEUDO_ID " + info.getId());
    }

    @Test
    public void openUdidIsMadeOnceAndKept() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildActivity(AppActivity.class).setup();
        String id = WJUtils.receiveCppMessageAndReturn(67, "x");
        assertFalse(id.isEmpty());
        assertEquals(id, WJUtils.receiveCppMessageAndReturn(112, "x"));
        OpenUDID_manager.sync(app);
        assertEquals(id, OpenUDID_manager.getOpenUDID());
        assertEquals(id, app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null));
    }

    @Test
    public void failingAppSetIdLeavesDeviceIdEmpty() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildActivity(AppActivity.class).setup();
        List<String> failures = new ArrayList<>();
        DeviceUtils.getDeviceIdByGooglePlay(app, new DeviceUtils.Callback() {
            @Override
            public void onSuccess(String id) {
                throw new AssertionError("app-set id without Play services: " + id);
            }

            @Override
            public void onFailed(String msg) {
                failures.add(msg);
            }
        });
        waitFor(() -> !failures.isEmpty());
        assertEquals("", WJUtils.receiveCppMessageAndReturn(65, "x"));
    }

    @Test
    public void openIdIsTheStoredOneOrANewStoredOne() throws InterruptedException {
        List<String> ids = new ArrayList<>();
        OpenIdManager.INSTANCE.init(app, ids::add);
        waitFor(() -> !ids.isEmpty());
        String made = app.getSharedPreferences("lb_open_id", Context.MODE_PRIVATE).getString("open_id", null);
        assertEquals(made, ids.get(0));
        assertFalse(made.isEmpty());

        app.getSharedPreferences("lb_open_id", Context.MODE_PRIVATE).edit().putString("open_id", "stored-id").commit();
        OpenIdManager.INSTANCE.init(app, ids::add);
        assertEquals("stored-id", ids.get(1));
        assertNotEquals(made, ids.get(1));
    }
}
