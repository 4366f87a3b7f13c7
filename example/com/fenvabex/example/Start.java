package com.fenvabex.example;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import wj.utils.WJUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app from the project's manifest (MyApplication, then AppActivity with its
 * modules), then the engine played from a step file, one a line: send TYPE TEXT, ask TYPE TEXT,
 * tap LABEL, type TEXT, wait MS, shot FILE.
 * mvn -B -q test -Dtest=Start -Dsteps=FILE [-Dqualifiers=w2340dp-h1080dp-land] [-Danswers=DIR]
 */
@RunWith(RobolectricTestRunner.class)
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

    /**
     * The screen as a PNG, painted in plain Java (Android's own drawing needs native graphics,
     * which not every machine has): the views' colours, images and text, dialogs centred on top.
     */
    private void shot(File file) throws Exception {
        View screen = roots.get(0);
        BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK); // unlit
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (View root : roots) {
            paint(g, root, (screen.getWidth() - root.getWidth()) / 2, (screen.getHeight() - root.getHeight()) / 2);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        System.out.println("  shot: " + file + " " + image.getWidth() + "x" + image.getHeight());
    }

    private static void paint(Graphics2D g, View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        paint(g, view.getBackground(), x, y, view.getWidth(), view.getHeight());
        if (view instanceof ImageView) {
            paint(g, ((ImageView) view).getDrawable(), x, y, view.getWidth(), view.getHeight());
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            try { // left out on a machine without fonts
                g.setColor(new Color(text.getCurrentTextColor(), true));
                g.setFont(g.getFont().deriveFont(text.getTextSize()));
                g.drawString(text.getText().toString(), x + text.getTotalPaddingLeft(), y + (view.getHeight() + (int) text.getTextSize()) / 2);
            } catch (Throwable noFonts) {
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            paint(g, child, x + child.getLeft() - view.getScrollX(), y + child.getTop() - view.getScrollY());
        }
    }

    private static void paint(Graphics2D g, Drawable drawable, int x, int y, int w, int h) {
        if (drawable instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) drawable).getColor(), true));
            g.fillRect(x, y, w, h);
        } else if (drawable instanceof BitmapDrawable && w > 0 && h > 0) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
            g.drawImage(image, x, y, w, h, null);
        }
    }
}
