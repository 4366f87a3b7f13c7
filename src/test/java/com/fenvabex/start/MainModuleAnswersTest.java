/*
 * Builds the game activity under Robolectric, then asks MainModule questions by numeric type
 * through the same static call the engine uses. Each test sets up Android state first, then checks
 * the text answers against that state. The state covers connectivity, shared preferences, package
 * signatures and the default locale. The default locale is captured when the test instance is made
 * and restored after each test, so a changed locale does not carry into later tests.
 */
package com.fenvabex.start;

import android.content.Context;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvabex.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import wj.utils.WJUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** MainModule's answers to the engine's questions, asked through the bridge as the engine asks. */
@RunWith(RobolectricTestRunner.class)
public class MainModuleAnswersTest {

    /**
     * JUnit makes a fresh instance for each test, so this holds the default locale as it was
     * before that test changed anything.
     */
    private final Locale locale = Locale.getDefault();
    private Context app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Gives every media source a 300 ms duration with no preparation delay, because
        // Robolectric's MediaPlayer shadow rejects a data source it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Runs the activity through create, start and resume, so MainModule is up before any
        // question is asked.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Returns the module's answer as text. Types that take no input are passed a dummy "x".
     */
    private static String ask(int type, String data) {
        return WJUtils.receiveCppMessageAndReturn(type, data);
    }

    @Test
    public void appFacts() {
        assertEquals("1.0.0", ask(18, "x"));
        assertEquals("com.fenvabex", ask(73, "x"));
        assertEquals("GOOGLE_PLAY", ask(126, "x"));
        // The expected value comes from the app's own external "game" folder, so the answer must
        // be that folder's absolute path.
        assertEquals(app.getExternalFilesDir("game").getAbsolutePath(), ask(5, "x"));
        // Set only after the other questions. Type 131 reads the default locale at the time of the
        // call and joins language and country with a hyphen.
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals("pt-BR", ask(131, "x"));
    }

    @Test
    public void networkState() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected over Wi-Fi, both types answer Y.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Y", ask(64, "x"));
        assertEquals("Y", ask(104, "x"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On a mobile connection 64 still answers Y but 104 answers N, so only 104 depends on the
        // connection being Wi-Fi.
        assertEquals("Y", ask(64, "x"));
        assertEquals("N", ask(104, "x"));
        // With no active network at all, 64 answers N.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("N", ask(64, "x"));
    }

    @Test
    public void storedKeysOfTheGamesPreferences() {
        // With nothing stored, the answer is the empty string rather than a lone separator.
        assertEquals("", ask(147, "x"));
        app.getSharedPreferences("com.fenvabex.v2.playerprefs", 0).edit()
                .putInt("level", 3).putString("name", "a").commit();
        // Keys come back joined by ##@##. They are compared as sets because SharedPreferences
        // gives no fixed key order.
        assertEquals(new HashSet<>(Arrays.asList("level", "name")),
                new HashSet<>(Arrays.asList(ask(147, "x").split("##@##"))));
    }

    @Test
    public void assetFilesAndFolders() throws Exception {
        // The data is a prefix and a suffix split at "|". The one matching asset comes back
        // followed by a bar, and no match gives the empty string.
        assertEquals("game_switch.json|", ask(28, "|switch.json"));
        assertEquals("", ask(28, "nothere|.json"));
        // 3771 answers Y or N for whether an asset exists, and 3772 gives its whole text, or empty
        // when it is absent.
        assertEquals("Y", ask(3771, "game_switch.json"));
        assertEquals("N", ask(3771, "nothere.json"));
        try (InputStream in = app.getAssets().open("game_switch.json")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), ask(3772, "game_switch.json"));
        }
        assertEquals("", ask(3772, "nothere.json"));
    }

    @Test
    public void signaturesOfTheInstalledPackageJoined() {
        // Replaces the installed package's signatures in the shadow package manager before asking.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2}), new Signature(new byte[]{(byte) 0xab})};
        // Each signature byte becomes two lowercase hex digits, and the signatures are joined with
        // nothing between: {1,2} gives 0102 and {0xab} gives ab.
        assertEquals("0102ab", ask(77, "x"));
    }

    @Test
    public void stringsByName() {
        // The data is a string resource name, and the answer is that resource's text.
        assertEquals("OK", ask(114, "game_api_ok"));
        // An unknown name is id 0, which getString refuses.
        assertThrows(Resources.NotFoundException.class, () -> ask(114, "no_such_string"));
    }
}
