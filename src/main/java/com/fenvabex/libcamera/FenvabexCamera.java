/*
 * Photos are taken in four steps. init stores the activity in the single shared instance.
 * showCamera asks for the camera permission on that activity. On a grant, takePhoto makes the
 * folder, turns the path into a content Uri and adds a view-less CameraFragment. The fragment
 * starts the camera app in onCreate, removes itself on the result, and calls the callback only if
 * a non-empty file exists at the path. destroy clears the activity, so later showCamera calls only
 * log.
 */
package com.fenvabex.libcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.fenvabex.provider.GameFileProvider;
import com.fenvabex.utils.permission.PermissionUtils;

import java.io.File;

/**
 * Takes photos through the system camera app into a path the game gives.
 */
public class FenvabexCamera {

    private static final String TAG = "FenvabexCamera";
    private static final String FRAGMENT_TAG = "FenvabexCamera";
    /**
     * The single instance, so the activity set by init is shared by every caller of getInstance.
     */
    private static final FenvabexCamera INSTANCE = new FenvabexCamera();

    private Activity activity;

    public static FenvabexCamera getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for the camera permission if needed, then opens the camera; callback gets path when a
     * photo was written there, and nothing is called when the player cancels or refuses.
     */
    public void showCamera(String path, ICameraToGameCallBack callback) {
        if (activity == null) {
            Log.w(TAG, "showCamera before init");
            return;
        }
        // The local copy keeps the permission callback on the activity of this call even if
        // destroy clears the field before the grant arrives.
        Activity host = activity;
        PermissionUtils.with(host)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted(permissions -> takePhoto(host, path, callback))
                .onDenied(permissions -> Log.w(TAG, "camera permission denied"))
                .start();
    }

    public void destroy() {
        activity = null;
    }

    private static void takePhoto(Activity host, String path, ICameraToGameCallBack callback) {
        File file = new File(path);
        File folder = file.getParentFile();
        // A bare file name has no parent and skips this. An existing folder needs no mkdirs. If
        // making the folder fails, the request is dropped and the callback never runs.
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            Log.w(TAG, "can't make the photo's folder: " + folder);
            return;
        }
        // The authority is the package name plus a fixed suffix, for example
        // "com.example.game.game.files.provider". A null Uri ends the request silently.
        Uri uri = GameFileProvider.getUriForFile(host, host.getPackageName() + ".game.files.provider", file);
        if (uri == null) {
            return;
        }
        CameraFragment fragment = new CameraFragment();
        // These fields are set directly, not through arguments, so a fragment the system
        // re-creates has them null; onCreate checks uri for this.
        fragment.path = path;
        fragment.uri = uri;
        fragment.callback = callback;
        // Allowing state loss keeps the add from throwing after the activity has saved its state.
        // The fragment is found by tag, not by a view.
        host.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * A view-less fragment that gets the camera's result for itself, so the activity needs no
     * part in it.
     */
    public static class CameraFragment extends Fragment {
        private static final int REQUEST_CAMERA = 30;

        String path;
        Uri uri;
        ICameraToGameCallBack callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (uri == null) {
                // Made again by the system without its request: nothing to wait for.
                remove();
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without these grants the camera app could not write the photo to the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no camera app");
                remove();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CAMERA) {
                return;
            }
            remove();
            // The length check catches a camera app that reports success without writing. It also
            // catches a missing file, whose length is 0.
            if (resultCode == Activity.RESULT_OK && new File(path).length() > 0) {
                callback.onSuccess(path);
            }
        }

        private void remove() {
            // A detached fragment has no fragment manager, so removal is skipped then.
            if (isAdded()) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
