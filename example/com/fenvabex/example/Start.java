package com.fenvabex.example;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.fenvabex.AppActivity;
import com.fenvabex.standin.MakerServer;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import wj.utils.WJUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app from the project's manifest (MyApplication, then AppActivity with its
 * modules), then the engine played from a step file, one a line: send TYPE TEXT, ask TYPE TEXT,
 * tap LABEL, type TEXT, wait MS, shot FILE.
 * mvn -B -q test -Dtest=Start -Dsteps=FILE [-Dqualifiers=w2340dp-h1080dp-land] [-Danswers=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private List<View> roots = new ArrayList<>();
    private int toasts;

    /** Before MyApplication starts: its log to stdout; the maker's servers' stand-in on DIR. */
    @BeforeClass
    public static void beforeTheApp() throws Exception {
        System.setProperty("robolectric.logging", "stdout");
        if (!System.getProperty("answers", "").isEmpty()) {
            MakerServer.start(System.getProperty("answers"));
        }
    }

    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps", "");
        if (steps.isEmpty()) {
            throw new IllegalArgumentException("give the step file: -Dsteps=FILE");
        }
        if (!System.getProperty("qualifiers", "").isEmpty()) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // The host's part: the installed package is signed (a stand-in certificate), and the
        // sound device plays every sound for 300 ms.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("stand-in certificate".getBytes())};
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildActivity(AppActivity.class).setup();
        report();
        for (String line : Files.readAllLines(Paths.get(steps))) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                try {
                    step(line.trim().split(" ", 2)[0], (line.trim() + " ").split(" ", 2)[1].trim());
                } catch (Throwable e) {
                    System.out.println("  error: " + e);
                }
                report();
            }
        }
    }

    private void step(String command, String arg) throws Exception {
        String[] typeText = (arg + " ").split(" ", 2);
        switch (command) {
            case "send":
                WJUtils.receiveCppMessage(Integer.parseInt(typeText[0]), 0, typeText[1].trim());
                return;
            case "ask":
                System.out.println("  answer: " + WJUtils.receiveCppMessageAndReturn(Integer.parseInt(typeText[0]), typeText[1].trim()));
                return;
            case "tap": // the topmost window's first view showing that text
                for (int i = roots.size() - 1; i >= 0; i--) {
                    for (View view : visible(roots.get(i), new ArrayList<>())) {
                        if (view instanceof TextView && arg.equalsIgnoreCase(((TextView) view).getText().toString())) {
                            view.performClick();
                            return;
                        }
                    }
                }
                throw new IllegalStateException("nothing labelled " + arg + " on top");
            case "type": // into the topmost window's first text field
                for (int i = roots.size() - 1; i >= 0; i--) {
                    for (View view : visible(roots.get(i), new ArrayList<>())) {
                        if (view instanceof EditText) {
                            ((EditText) view).setText(arg);
                            return;
                        }
                    }
                }
                throw new IllegalStateException("no text field on top");
            case "wait": // the main looper's time and real time together, so network answers land
                for (long left = Long.parseLong(arg); left > 0; left -= 50) {
                    Thread.sleep(Math.min(50, left));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
                }
                return;
            case "shot":
                shot(new File(arg));
                return;
            default:
                throw new IllegalArgumentException("unknown step " + command);
        }
    }

    /** What a step left: the engine's messages, new toasts, newly shown dialogs (windows). */
    private void report() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Cocos2dxEngine.Message message : Cocos2dxEngine.received()) {
            System.out.println("  engine got: " + message);
        }
        Cocos2dxEngine.clear();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        List<View> now = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (View root : now.subList(1, now.size())) {
            if (!roots.contains(root)) { // title and message as "text", buttons as [text]
                StringBuilder texts = new StringBuilder("  dialog:");
                for (View view : visible(root, new ArrayList<>())) {
                    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                        String text = ((TextView) view).getText().toString();
                        texts.append(view instanceof Button ? " [" + text + "]" : " \"" + text + "\"");
                    }
                }
                System.out.println(texts);
            }
        }
        roots = now;
    }

    /** The view and its visible descendants, in drawing order. */
    private static List<View> visible(View view, List<View> out) {
        if (view.getVisibility() == View.VISIBLE) {
            out.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                visible(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The screen as a PNG: the activity's window with the dialogs' windows centred on top. */
    private void shot(File file) throws Exception {
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            canvas.save();
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  shot: " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
