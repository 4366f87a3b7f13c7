package com.fenvabex.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.fenvabex.AppActivity;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;

/** The started game, the engine's messages to it and its answers back. */
public abstract class EngineScreens {

    protected ActivityController<AppActivity> game;
    protected AppActivity activity;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
        // Reads and drops what the engine got during start, so a test's first engine() shows only
        // its own messages.
        engine();
    }

    protected static void send(int type, String text) {
        send(type, 0, text);
    }

    protected static void send(int type, int tag, String text) {
        // The message is handled on the UI thread; idling here means its dialogs are up when send
        // returns.
        WJUtils.receiveCppMessage(type, tag, text);
        idle();
    }

    protected static String ask(int type, String text) {
        // Questions are answered in the call itself, so no idling is needed.
        return WJUtils.receiveCppMessageAndReturn(type, text);
    }

    /** What the engine got since the last call, as [type tag text, ...]. */
    protected static String engine() {
        idle();
        List<String> got = new ArrayList<>();
        for (Cocos2dxEngine.Message m : Cocos2dxEngine.received()) {
            got.add(m.type + " " + m.tag + " " + m.text);
        }
        // Clearing makes each call report only what came since the previous one.
        Cocos2dxEngine.clear();
        return got.toString();
    }

    protected static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the dialog on top; what the engine got then. */
    protected static String tap(int button) {
        latest().getButton(button).performClick();
        return engine();
    }

    protected static void idle() {
        // Runs the tasks due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
