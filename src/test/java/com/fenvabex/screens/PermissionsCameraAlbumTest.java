/*
 * Covers permission requests, the camera and saving to the album, each started by an engine
 * message. answer plays the player's side of a request. It takes the PermissionActivity intent
 * that a send started, builds that activity, grants or refuses what it asked and runs the main
 * looper, so tests call it after each send that needs the player. Permission results reach the
 * engine as type 6002 with Y or N, and a photo comes back as type -1 with its message's tag. A
 * save ends in a toast that the tests wait for through StandInAnswers.await.
 */
package com.fenvabex.screens;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fenvabex.network.StandInAnswers;
import com.fenvabex.standin.MediaStoreStandIn;
import com.fenvabex.utils.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PermissionsCameraAlbumTest extends EngineScreens {

    /**
     * Permission names as sent in the message text; several are joined by a comma.
     */
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String MIC = "android.permission.RECORD_AUDIO";

    /** The player's answer to a request made through PermissionUtils' activity. */
    private PermissionActivity answer(boolean grant) {
        // Running the looper first makes sure the request's activity start has happened before it
        // is read.
        idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Precondition: a send has started a PermissionActivity; any intents without a component
        // queued ahead of it are skipped.
        while (request.getComponent() == null) { // past the system's permission screen
            request = shadowOf(activity).getNextStartedActivity();
        }
        // Building the activity from the captured intent runs its setup, which makes the
        // permission request read below.
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        // asked is null when the activity made no request, as when it opens the settings page
        // instead.
        if (asked != null) {
            if (grant) {
                // Granting in the shadow application too lets later checks, such as ask(6000), see
                // the permission as held.
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            }
            int[] results = new int[asked.requestedPermissions.length];
            // 0 and -1 are PackageManager's granted and denied values, one for each requested
            // permission.
            Arrays.fill(results, grant ? 0 : -1);
            asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            // Consumes that queued start so that the next read gets a fresh intent.
            shadowOf(asking).getNextStartedActivityForResult(); // the system's screen, answered
        }
        // Lets the activity's result reach the engine before the caller reads engine().
        idle();
        return asking;
    }

    @Test
    public void grantedAndDeniedRequestsAreBothAnswered() {
        send(6001, "");
        // After a request naming nothing, ask 6000 still answers N for the camera, so that request
        // granted nothing.
        assertEquals("N", ask(6000, CAMERA));
        send(6001, CAMERA);
        answer(true);
        // Granted: 6002 answers Y, and ask 6000 now answers Y as well.
        assertEquals("[6002 0 Y]", engine());
        assertEquals("Y", ask(6000, CAMERA));

        // The camera is already held from above, so the settings dialog names only the microphone.
        send(6001, CAMERA + "," + MIC);
        answer(false); // refused for good: the settings dialog names what is missing
        assertEquals("Microphone permission is turned off. Turn it on in Settings to go on.",
                shadowOf(latest()).getMessage());
        // Declining the settings dialog answers N.
        assertEquals("[6002 0 N]", tap(BUTTON_NEGATIVE));

        send(6001, MIC);
        answer(false);
        // Accepting the settings dialog starts PermissionActivity again, which this time opens the
        // app's details page instead of asking.
        tap(BUTTON_POSITIVE);
        PermissionActivity settings = answer(false);
        Intent page = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.fenvabex",
                page.getAction() + " " + page.getDataString());
        shadowOf(activity.getApplication()).grantPermissions(MIC); // the player turns it on there
        // The permissions are checked again even on a cancelled result, so granting before it
        // turns the answer into Y.
        shadowOf(settings).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals("[6002 0 Y]", engine());
    }

    @Test
    public void aPermissionRefusedBeforeIsExplainedFirst() {
        // Marks the microphone as refused before, so an explanation dialog comes before any system
        // request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        send(6001, MIC);
        assertEquals("The game needs Microphone to go on.", shadowOf(latest()).getMessage());
        // Declining the explanation answers N at once, without making a request.
        assertEquals("[6002 0 N]", tap(BUTTON_NEGATIVE));
        send(6001, MIC);
        // Accepting the explanation goes on to the real request, which is granted here.
        tap(BUTTON_POSITIVE);
        answer(true);
        assertEquals("[6002 0 Y]", engine());
    }

    @Test
    public void cameraPathComesBackWithTheTagACancelSendsNothing() throws Exception {
        File photo = new File(activity.getExternalFilesDir("game"), "photos/p.jpg");
        // Tag 9 travels with the photo path and comes back in the answer.
        send(30, 9, photo.getPath());
        // The first camera use asks for the permission; granting it lets the capture intent start.
        answer(true);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // EXTRA_OUTPUT is a FileProvider content URI for the path under the external files dir,
        // not a file URI.
        assertEquals("content://com.fenvabex.game.files.provider/external_files/game/photos/p.jpg", out.toString());
        try (OutputStream app = activity.getContentResolver().openOutputStream(out)) { // the camera app's
            app.write(new byte[]{1, 2});
        }
        // RESULT_OK answers type -1 with the tag and the original path, not the URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("[-1 9 " + photo.getPath() + "]", engine());

        send(30, 4, photo.getPath()); // the permission is held now: straight to the camera
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled capture sends the engine nothing.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("[]", engine());
    }

    @Test
    public void aSavedImageLandsInTheAlbumWithTheSuccessToast() throws Exception {
        // Registers MediaStoreStandIn under MediaStore's authority, so the insert and the query
        // below reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File source = new File(activity.getCacheDir(), "pic.png");
        // A real 4x3 PNG, so that decoding succeeds.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", source);
        // Type 6 saves the file at this path to the album; the save finishes later, hence the wait
        // for the toast.
        send(6, source.getPath());
        StandInAnswers.await("the success toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("The picture was saved to the album.", ShadowToast.getTextOfLatestToast());
        try (Cursor album = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(album.moveToFirst());
            assertEquals("pic.png image/* 0", album.getString(album.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)) + " "
                    + album.getString(album.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)) + " "
                    + album.getInt(album.getColumnIndex(MediaStore.Images.Media.IS_PENDING)));
            // DATA names the written file; a nonzero length shows the bytes were copied.
            assertTrue(new File(album.getString(album.getColumnIndex(MediaStore.Images.Media.DATA))).length() > 0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy mode's decoder takes any bytes for an image
    public void aFileThatIsNoImageLeavesNoEntryAndSaysSavingFailed() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File source = new File(activity.getCacheDir(), "notes.png");
        // Text bytes under a .png name, which native graphics fails to decode.
        Files.write(source.toPath(), "not an image".getBytes());
        send(6, source.getPath());
        StandInAnswers.await("a toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Saving failed.", ShadowToast.getTextOfLatestToast());
        try (Cursor album = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A failed decode leaves no album row behind.
            assertEquals(0, album.getCount());
        }
    }
}
