package com.fenvabex.utils.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * An invisible activity that makes one request for PermissionUtils: it asks for the permissions
 * it is given, or, given none, opens the app's settings page; it finishes when the answer is back
 * and hands it on.
 */
public class PermissionActivity extends Activity {

    static final String EXTRA_ID = "com.fenvabex.permission.ID";
    static final String EXTRA_PERMISSIONS = "com.fenvabex.permission.PERMISSIONS";
    private static final int REQUEST_CODE = 6001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Made again while its request is open: the answer comes to this instance.
            return;
        }
        // Null (no extra) means the settings page. An array, even an empty one, means a request.
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, REQUEST_CODE);
            } else {
                // Before API 23 permissions are granted at install, so there is nothing to ask.
                done();
            }
        } else {
            Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            try {
                // The result arrives when the player leaves the settings page, whatever was
                // changed there.
                startActivityForResult(settings, REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                // With no settings screen the request ends at once, so its callback still runs.
                done();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read here. PermissionUtils checks the permissions again
        // itself.
        done();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        done();
    }

    private void done() {
        // When the extra is missing, the id -1 matches no pending request, since ids start at 1.
        finish();
        PermissionUtils.returned(getIntent().getIntExtra(EXTRA_ID, -1));
    }
}
