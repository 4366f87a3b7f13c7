/*
 * Drives the app's start under Robolectric. The application object reports its channel and
 * version. Setting up the game activity builds every module the manifest lists in priority order,
 * lays MainModule's SDK frame over the engine view and shows a splash inside that frame. A message
 * from the engine side removes the splash once the main looper runs. A last test checks that
 * LogUtils.D logs a non-string value as its text.
 */
package com.fenvabex.start;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvabex.AppActivity;
import com.fenvabex.MyApplication;
import com.fenvabex.R;
import com.fenvabex.google.GoogleAdsModule;
import com.fenvabex.googlemax.GoogleMaxModule;
import com.fenvabex.libraryappsflyer.AppsFlyerModule;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.modules.MoreGameModule;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.view.CopyrightView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import wj.utils.WJUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: MyApplication, then AppActivity with its modules, the SDK frame and the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appAndActivityComeUpWithAllManifestModulesInPriorityOrder() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertEquals("GOOGLE_PLAY", app.getCurrentChannel());
        assertEquals("1.0.0", app.getVersionName());

        // Must be set before the activity is built, since setup may give a MediaPlayer a data
        // source, which Robolectric rejects without media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // ModuleProvider keeps the activity that set it up.
        assertSame(activity, ModuleProvider.get().getActivity());

        List<IModule> modules = ModuleProvider.get().getGameModules();
        List<Class<?>> classes = new ArrayList<>();
        for (IModule module : modules) {
            classes.add(module.getClass());
        }
        assertEquals(MainModule.class, classes.get(0)); // @ModulePriority(1000), the only one
        // Only the first place is fixed, so the rest are compared as a set; the size check below
        // rules out duplicates.
        assertEquals(new HashSet<>(Arrays.asList(MainModule.class, MoreGameModule.class, GoogleAdsModule.class,
                GoogleMaxModule.class, AppsFlyerModule.class)), new HashSet<>(classes));
        assertEquals(5, classes.size());

        // MainModule's SDK frame lies over the engine view, and the splash over the SDK frame.
        ViewGroup sdkFrame = activity.findViewById(R.id.sdk_frame);
        // The engine's view is the content view's first child, a FrameLayout. The SDK frame being
        // its last child means it is drawn on top.
        FrameLayout engineFrame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(sdkFrame, engineFrame.getChildAt(engineFrame.getChildCount() - 1));
        assertSame(sdkFrame, ModuleProvider.get().getGameModule(MainModule.class).getSdkFrameView());
        assertTrue(hasSplash(sdkFrame));

        // Type 14 goes through the one-way call, which returns nothing, unlike the questions
        // answered with text.
        WJUtils.receiveCppMessage(14, 0, ""); // the engine is ready: the splash goes
        // Runs any tasks pending on the main thread, so a removal posted there has happened before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hasSplash(sdkFrame));
    }

    @Test
    public void anyObjectIsLoggedAsItsText() {
        LogUtils.D(42);
        // ShadowLog keeps every logged entry, so the check only needs some entry whose text is
        // exactly "42".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "42".equals(log.msg)));
    }

    private static boolean hasSplash(ViewGroup frame) {
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof CopyrightView) {
                return true;
            }
        }
        return false;
    }
}
