package com.fenvabex.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.fenvabex.AppActivity;
import com.fenvabex.standin.MakerServer;
import com.fenvabex.standin.MediaStoreStandIn;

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
 * tap LABEL, type TEXT, wait MS, shot FILE, and the player's answers to the system: permit yes|no,
 * back ok|cancel. {game} in a step is the game's writable folder (the answer to ask 5).
 * mvn -B -q test -Dtest=Start -Dsteps=FILE [-Dqualifiers=w2340dp-h1080dp-land] [-Danswers=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The window roots seen at the last report, in window-manager order: index 0 is the first
     * window, later ones lie on top. tap, type and shot read this list.
     */
    private List<View> roots = new ArrayList<>();
    /**
     * How many of the shown toasts have been printed, so each report prints only the new ones.
     */
    private int toasts;
    /** The app's activities that are up, AppActivity first; and the activities started for a result, with who asked. */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Kept in start order; permit and back take the newest entry that fits.
     */
    private final List<Map.Entry<Activity, ShadowActivity.IntentForResult>> forResult = new ArrayList<>();

    /** Before MyApplication starts: its log to stdout; the maker's servers' stand-in on DIR. */
    @BeforeClass
    public static void beforeTheApp() throws Exception {
        // Set before the app is built, so MyApplication's log already goes to stdout.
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
        // Replaces the installed package's signatures, so code that reads them finds one
        // certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("stand-in certificate".getBytes())};
        // Every media source reports 300 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // and the device's media store, which takes the pictures that the game saves.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // AppActivity stays at index 0; report falls back to it as the asking activity.
        activities.add(Robolectric.buildActivity(AppActivity.class).setup().get());
        // Prints what start-up left before the first step runs.
        report();
        String game = WJUtils.receiveCppMessageAndReturn(5, "");
        for (String line : Files.readAllLines(Paths.get(steps))) {
            // The replacement comes before the blank and comment tests, so a line made only of
            // {game} still counts.
            line = line.replace("{game}", game);
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                try {
                    // "wait 500" gives command "wait" and arg "500". The added space makes a bare
                    // "back" still split into two parts, with arg "".
                    step(line.trim().split(" ", 2)[0], (line.trim() + " ").split(" ", 2)[1].trim());
                } catch (Throwable e) {
                    System.out.println("  error: " + e);
                }
                report();
            }
        }
    }

    private void step(String command, String arg) throws Exception {
        // "5 hello world" gives ["5", "hello world "]; "5" alone gives ["5", ""].
        String[] typeText = (arg + " ").split(" ", 2);
        switch (command) {
            case "send":
                WJUtils.receiveCppMessage(Integer.parseInt(typeText[0]), 0, typeText[1].trim());
                return;
            case "ask":
                System.out.println("  answer: " + WJUtils.receiveCppMessageAndReturn(Integer.parseInt(typeText[0]), typeText[1].trim()));
                return;
            case "tap": // the topmost window's first view showing that text
                // Walks from the last root, the topmost window, down to the first.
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
                // "wait 120" sleeps and advances the looper by 50, 50, then 20 ms.
                for (long left = Long.parseLong(arg); left > 0; left -= 50) {
                    Thread.sleep(Math.min(50, left));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
                }
                return;
            case "shot":
                shot(new File(arg));
                return;
            case "permit": // the player's answer in the system's dialog to the pending permission request
                for (int i = forResult.size() - 1; i >= 0; i--) {
                    if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(forResult.get(i).getValue().intent.getAction())) {
                        Activity asking = forResult.remove(i).getKey();
                        // The activity's last request, which is the one the pending system dialog
                        // belongs to.
                        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
                        if (arg.equals("yes")) {
                            // Granted before the callback, so a permission check inside
                            // onRequestPermissionsResult already sees it.
                            shadowOf(asking.getApplication()).grantPermissions(asked.requestedPermissions);
                        }
                        int[] results = new int[asked.requestedPermissions.length];
                        // 0 is PERMISSION_GRANTED, -1 PERMISSION_DENIED, one per requested
                        // permission.
                        Arrays.fill(results, arg.equals("yes") ? 0 : -1);
                        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                        return;
                    }
                }
                throw new IllegalStateException("no permission request pending");
            case "back": // the activity last started for a result returns with it
                if (forResult.isEmpty()) {
                    throw new IllegalStateException("no activity started for a result");
                }
                Map.Entry<Activity, ShadowActivity.IntentForResult> last = forResult.remove(forResult.size() - 1);
                Intent request = last.getValue().intent;
                // Only an ok answer to an image capture writes a picture; any other back only
                // returns the result code.
                if (arg.equals("ok") && MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
                    // the camera app writes its picture to the request's output first
                    Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
                    picture.eraseColor(0xff3366cc);
                    try (OutputStream out = last.getKey().getContentResolver().openOutputStream(
                            request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.class))) {
                        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                }
                // The result carries no data intent.
                shadowOf(last.getKey()).receiveResult(request, arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                return;
            default:
                throw new IllegalArgumentException("unknown step " + command);
        }
    }

    /** What a step left: started activities, the engine's messages, new toasts, newly shown dialogs (windows). */
    private void report() throws Exception {
        // Runs the work posted by the step before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // Repeats until nothing new was started, because an activity built here can start more
        // activities.
        for (List<ShadowActivity.IntentForResult> started = new ArrayList<>(); ; started.clear()) {
            for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                started.add(next);
            }
            if (started.isEmpty()) {
                break;
            }
            // Cleared so the next round sees only activities started since this one.
            shadowOf(app).clearNextStartedActivities();
            for (ShadowActivity.IntentForResult next : started) {
                System.out.println("  started: " + describe(next.intent));
                Intent target = next.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                if (target != null) {
                    System.out.println("    target: " + describe(target));
                }
                // A plain start has requestCode -1; only starts for a result are kept for permit
                // and back.
                if (next.requestCode >= 0) { // asked by the topmost activity still up
                    // The last activity in the list that is not finishing, or AppActivity if all
                    // are.
                    Activity asking = activities.get(0);
                    for (Activity activity : activities) {
                        asking = activity.isFinishing() ? asking : activity;
                    }
                    forResult.add(Map.entry(asking, next));
                }
                // Only the app's own activities are built; other apps' intents are just printed.
                if (next.intent.getComponent() != null && app.getPackageName().equals(next.intent.getComponent().getPackageName())) {
                    // the app's own activity comes up as on a device
                    activities.add(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), next.intent).setup().get());
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        for (Cocos2dxEngine.Message message : Cocos2dxEngine.received()) {
            System.out.println("  engine got: " + message);
        }
        // Cleared so the next report prints only new messages.
        Cocos2dxEngine.clear();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        List<View> now = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // Index 0 is skipped as the first window; any later root that is neither seen before nor
        // an activity's decor view is printed as a dialog.
        for (View root : now.subList(1, now.size())) {
            if (!roots.contains(root) && activities.stream().noneMatch(a -> a.getWindow().peekDecorView() == root)) {
                // title and message as "text", buttons as [text]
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
        // From here on tap, type and shot see the windows as they are now.
        roots = now;
    }

    /** ACTION DATA TYPE COMPONENT, then the extras of a mail or share (- for what is absent). */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        for (Object part : new Object[]{intent.getAction(), intent.getDataString(), intent.getType(),
                intent.getComponent() == null ? null : intent.getComponent().flattenToShortString()}) {
            text.append(part == null ? "-" : part).append(' ');
        }
        for (String extra : new String[]{Intent.EXTRA_EMAIL, Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT, Intent.EXTRA_STREAM}) {
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(extra);
            if (value != null) {
                // "android.intent.extra.SUBJECT" prints as "EXTRA_SUBJECT".
                text.append("EXTRA_").append(extra.substring("android.intent.extra.".length())).append('=')
                        .append(value instanceof String[] ? Arrays.toString((String[]) value) : value).append(' ');
            }
        }
        return text.toString().trim();
    }

    /** The view and its visible descendants, in drawing order. */
    private static List<View> visible(View view, List<View> out) {
        // A view that is INVISIBLE or GONE drops its whole subtree; a parent comes before its
        // children.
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
        // The bitmap takes the size of the first window.
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            canvas.save();
            // Centres each window, e.g. a 600-wide dialog on a 2340-wide screen starts at x 870.
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        // getAbsoluteFile gives a bare file name a parent folder to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  shot: " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
