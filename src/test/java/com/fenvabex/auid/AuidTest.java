/*
 * Checks the chain that picks one unique id from several sources in turn, and also OpenUDID, the
 * device id and the open id. startResult waits for the line logged by the run that the
 * application's start makes. runChain then releases the manager and runs the chain again with a
 * test's own Options, keeping the single result its callback hears. waitFor idles the main looper
 * in 10 ms steps for up to 20 s, because the Play services clients answer from other threads.
 */
package com.fenvabex.auid;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.fenvabex.AppActivity;
import com.fenvabex.auid.bean.AuidInfo;
import com.fenvabex.auid.bean.AuidType;
import com.fenvabex.auid.openid.OpenIdManager;
import com.fenvabex.auid.openid.OpenIdService;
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
    /**
     * These are the results runChain's callback records. JUnit makes a new instance for each test,
     * so the list starts empty every time.
     */
    private final List<AuidInfo> found = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until done (the Play services clients answer from other threads). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit uses wall time, not the looper's clock: the other threads run in real time,
        // and the 10 ms sleep gives them a turn between idles.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The line the chain logs when it ends in an id, from MyApplication's own start. */
    private static String startResult() throws InterruptedException {
        // A one-slot array is used because the lambda can only assign through a final reference;
        // the last matching line wins.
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
        // Released first, so the chain runs from the start with the new options and the new
        // callback.
        AuidManager.INSTANCE.release();
        // An app-set lookup that a start made (the real library answers from its own thread) may still end
        // meanwhile: only this chain's sources count. The id is stored before the callback hears it.
        AuidManager.INSTANCE.setContext(app).setOptions(options).setCallback(info -> {
            if (info.getType() != AuidType.GOOGLE_APP_SET_ID) {
                assertEquals(info, AuidManager.INSTANCE.getUniqueIdInfo());
                found.add(info);
            }
        }).initUniqueId();
        waitFor(() -> !found.isEmpty());
        // One more idle gives a second callback time to arrive, so the size check catches a chain
        // that reports twice.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void startEndsInTheAppSetIdThatPlayServicesLibraryGives() throws InterruptedException {
        String line = startResult();
        // The pattern requires 36 characters of lowercase hex and dashes, the text form of a UUID.
        assertTrue(line, line.matches("Unique id found: GOOGLE_APP_SET_ID [0-9a-f-]{36}"));
        assertTrue(AuidManager.INSTANCE.isUniqueIdInitialized());
        assertEquals(AuidType.GOOGLE_APP_SET_ID, AuidManager.INSTANCE.getUniqueIdInfo().getType());
    }

    @Test
    public void aSourceTurnedOffGoesOnToTheAndroidId() throws InterruptedException {
        startResult();
        // The Android id is put into secure settings before the run; with the app-set id off, the
        // chain has to stop at this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a71be0d4e55");
        AuidInfo info = runChain(new Options.Builder().enableGoogleSetID(false).enableAndroidID(true).build());
        assertEquals(new AuidInfo("9f3c2a71be0d4e55", AuidType.ANDROID_ID), info);
    }

    @Test
    public void sourcesOffOrFailingGoOnToThePseudoId() throws InterruptedException {
        startResult();
        // The pseudo id is taken from the provider directly and compared with what the chain ends
        // in.
        String pseudo = AuidManager.INSTANCE.<com.fenvabex.auid.idprovider.UniqueIdProvider>getIdProvider(AuidType.PSEUDO_ID)
                .getUniqueId(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a71be0d4e55");
        // OAID (no code), the ad id (no Play services) and IMEI fail; the app-set and Android ids are off.
        AuidInfo info = runChain(new Options.Builder().enableOAID(true).enableGoogleID(true)
                .enableGoogleSetID(false).enableIMEI(true).enableAndroidID(false).build());
        assertEquals(new AuidInfo(pseudo, AuidType.PSEUDO_ID), info);
    }

    @Test
    public void openUdidIsMadeOnceAndKept() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildActivity(AppActivity.class).setup();
        // 67 and 112 must give the same id, which must also be what OpenUDID_manager holds after
        // sync and what its preferences store under openudid.
        String id = WJUtils.receiveCppMessageAndReturn(67, "x");
        assertFalse(id.isEmpty());
        assertEquals(id, WJUtils.receiveCppMessageAndReturn(112, "x"));
        OpenUDID_manager.sync(app);
        assertEquals(id, OpenUDID_manager.getOpenUDID());
        assertEquals(id, app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null));
    }

    @Test
    public void theDeviceIdIsTheAppSetId() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildActivity(AppActivity.class).setup();
        List<String> ids = new ArrayList<>();
        DeviceUtils.getDeviceIdByGooglePlay(app, new DeviceUtils.Callback() {
            @Override
            public void onSuccess(String id) {
                ids.add(id);
            }

            @Override
            public void onFailed(String msg) {
                throw new AssertionError("app-set id failed: " + msg);
            }
        });
        // The wait holds out for both the callback and a non-empty 65, so neither check below runs
        // before its value exists.
        waitFor(() -> !ids.isEmpty() && !WJUtils.receiveCppMessageAndReturn(65, "x").isEmpty());
        assertEquals(ids.get(0), WJUtils.receiveCppMessageAndReturn(65, "x"));
        assertEquals(ids.get(0), WJUtils.receiveCppMessageAndReturn(105, "x"));
    }

    @Test
    public void openIdIsTheStoredOneOrANewStoredOne() throws InterruptedException {
        List<String> ids = new ArrayList<>(); // the system binds the manifest's own service: it has no id yet
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenIdService.class), Robolectric.setupService(OpenIdService.class).onBind(null));
        // The first id comes back through the bound service, off this thread, so waitFor is
        // needed.
        OpenIdManager.INSTANCE.init(app, ids::add);
        waitFor(() -> !ids.isEmpty());
        // The id that was made is also what the preferences hold under open_id, so the next init
        // can find it.
        String made = app.getSharedPreferences("lb_open_id", Context.MODE_PRIVATE).getString("open_id", null);
        assertEquals(made, ids.get(0));
        assertFalse(made.isEmpty());

        // commit writes synchronously, so the next init reads stored-id and delivers it with no
        // wait; it differs from the id made before.
        app.getSharedPreferences("lb_open_id", Context.MODE_PRIVATE).edit().putString("open_id", "stored-id").commit();
        OpenIdManager.INSTANCE.init(app, ids::add);
        assertEquals("stored-id", ids.get(1));
        assertNotEquals(made, ids.get(1));
    }
}
