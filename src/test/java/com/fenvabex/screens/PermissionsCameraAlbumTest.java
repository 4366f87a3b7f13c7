package com.fenvabex.screens;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fenvabex.network.StandInAnswers;
import com.fenvabex.utils.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PermissionsCameraAlbumTest extends EngineScreens {

    private static final String CAMERA = "android.permission.CAMERA";
    private static final String MIC = "android.permission.RECORD_AUDIO";

    /** The player's answer to a request made through PermissionUtils' activity. */
    private PermissionActivity answer(boolean grant) {
        idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        while (request.getComponent() == null) { // past the system's permission screen
            request = shadowOf(activity).getNextStartedActivity();
        }
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        if (asked != null) {
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            }
            int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, grant ? 0 : -1);
            asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            shadowOf(asking).getNextStartedActivityForResult(); // the system's screen, answered
        }
        idle();
        return asking;
    }

    @Test
    public void grantedAndDeniedRequestsAreBothAnswered() {
        send(6001, "");
        assertEquals("N", ask(6000, CAMERA));
        send(6001, CAMERA);
        answer(true);
        assertEquals("[6002 0 Y]", engine());
        assertEquals("Y", ask(6000, CAMERA));

        send(6001, CAMERA + "," + MIC);
        answer(false); // refused for good: the settings dialog names what is missing
        assertEquals("Microphone permission is turned off. Turn it on in Settings to go on.",
                shadowOf(latest()).getMessage());
        assertEquals("[6002 0 N]", tap(BUTTON_NEGATIVE));

        send(6001, MIC);
        answer(false);
        tap(BUTTON_POSITIVE);
        PermissionActivity settings = answer(false);
        Intent page = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.fenvabex",
                page.getAction() + " " + page.getDataString());
        shadowOf(activity.getApplication()).grantPermissions(MIC); // the player turns it on there
        shadowOf(settings).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals("[6002 0 Y]", engine());
    }

    @Test
    public void aPermissionRefusedBeforeIsExplainedFirst() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        send(6001, MIC);
        assertEquals("The game needs Microphone to go on.", shadowOf(latest()).getMessage());
        assertEquals("[6002 0 N]", tap(BUTTON_NEGATIVE));
        send(6001, MIC);
        tap(BUTTON_POSITIVE);
        answer(true);
        assertEquals("[6002 0 Y]", engine());
    }

    @Test
    public void cameraPathComesBackWithTheTagACancelSendsNothing() throws Exception {
        File photo = new File(activity.getExternalFilesDir("game"), "photos/p.jpg");
        send(30, 9, photo.getPath());
        answer(true);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://com.fenvabex.game.files.provider/external_files/game/photos/p.jpg", out.toString());
        try (OutputStream app = activity.getContentResolver().openOutputStream(out)) { // the camera app's
            app.write(new byte[]{1, 2});
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("[-1 9 " + photo.getPath() + "]", engine());

        send(30, 4, photo.getPath()); // the permission is held now: straight to the camera
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("[]", engine());
    }

    /** Stand-in for the system's media store: keeps one picture. */
    public static class Album extends ContentProvider {
        static final ContentValues values = new ContentValues();
        static File picture;

        public Uri insert(Uri uri, ContentValues v) { values.putAll(v); return Uri.withAppendedPath(uri, "1"); }
        public int update(Uri uri, ContentValues v, String s, String[] a) { values.putAll(v); return 1; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.parseMode(mode));
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Test
    public void aSavedImageLandsInTheAlbumWithTheSuccessToast() throws Exception {
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        Album.picture = new File(activity.getCacheDir(), "album.jpg");
        File source = new File(activity.getCacheDir(), "pic.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", source);
        send(6, source.getPath());
        StandInAnswers.await("the success toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("The picture was saved to the album.", ShadowToast.getTextOfLatestToast());
        assertEquals("pic.png 0", Album.values.getAsString(MediaStore.Images.Media.DISPLAY_NAME) + " "
                + Album.values.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertTrue(Album.picture.length() > 0);
    }
}
