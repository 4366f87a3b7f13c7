/*
 * Checks WJUtils as the bridge between the engine and the app's modules. receiveCppMessage may be
 * called from any thread: it posts to the main looper, sets WJUtils.tag and hands the message to
 * every module. receiveCppMessageAndReturn asks the modules and returns the first non-null answer,
 * higher ModulePriority first, or an empty string when none answers. Recorder, First and Second
 * are modules obtained through ModuleProvider.getGameModule. clear empties Cocos2dxEngine's
 * received list before each test.
 */
package com.fenvabex.start;

import android.os.Looper;

import com.fenvabex.iap.AbstractGameIapModule;
import com.fenvabex.modules.ModulePriority;
import com.fenvabex.modules.ModuleProvider;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** wj.utils.WJUtils: the engine's messages and questions to the modules, and Java's answers. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private static final int TYPE = 9999; // a type no module of the app handles

    /** Records what it gets; answers nothing. */
    public static class Recorder extends AbstractGameIapModule {
        /**
         * Each entry holds the type, the tag, the text and whether it ran on the main looper.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void onReceiveCppMessage(int type, String str) {
            got.add(type + "/" + WJUtils.tag + "/" + str + "/" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @ModulePriority(5)
    public static class First extends AbstractGameIapModule {
        @Override
        public String onReceiveCppMessageAndReturn(int type, String data) {
            // Answers only TYPE, so other questions fall through to lower-priority modules.
            return type == TYPE ? "first:" + data : null;
        }
    }

    @ModulePriority(3)
    public static class Second extends AbstractGameIapModule {
        @Override
        public String onReceiveCppMessageAndReturn(int type, String data) {
            // Answers every question, so it catches what First leaves.
            return "second";
        }
    }

    @Before
    public void clear() {
        Cocos2dxEngine.clear();
    }

    @Test
    public void messageSetsTheTagAndReachesEveryModuleOnTheUiThread() throws Exception {
        Recorder recorder = ModuleProvider.get().getGameModule(Recorder.class);
        // Sent from another thread and joined, so the message is only queued when the next check
        // runs.
        Thread engine = new Thread(() -> WJUtils.receiveCppMessage(TYPE, 7, "x"));
        engine.start();
        engine.join();
        assertTrue(recorder.got.isEmpty()); // waits for the UI thread
        // Running the main looper delivers it, with the tag 7 already set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(TYPE + "/7/x/true"), recorder.got);

        WJUtils.sendMessageToCpp(42, "answer"); // with the tag of the message being handled
        WJUtils.sendMessageToCpp(43, 3, "own tag");
        WJUtils.sendMessageToCppOnlyUnity(122, "1"); // a Cocos game: not sent
        // Only the two Cocos sends arrive, each with the tag written in the expected text.
        assertEquals("[type=42 tag=7 text=answer, type=43 tag=3 text=own tag]", Cocos2dxEngine.received().toString());
    }

    @Test
    public void questionGetsTheFirstAnswerThatIsNotNull() {
        // Recorder answers null, so it is passed over wherever it stands.
        ModuleProvider.get().getGameModule(Recorder.class); // answers null
        ModuleProvider.get().getGameModule(Second.class);
        ModuleProvider.get().getGameModule(First.class);
        // First has the higher priority although it was obtained last, so it answers TYPE; for
        // TYPE + 1 it gives null and Second answers.
        assertEquals("first:q", WJUtils.receiveCppMessageAndReturn(TYPE, "q"));
        assertEquals("second", WJUtils.receiveCppMessageAndReturn(TYPE + 1, "q"));
    }

    @Test
    public void questionNobodyAnswersGetsEmptyText() {
        // With no module answering, the bridge returns an empty string, not null.
        assertEquals("", WJUtils.receiveCppMessageAndReturn(TYPE, "q"));
    }
}
