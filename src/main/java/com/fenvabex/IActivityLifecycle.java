/*
 * Declares the host activity's lifecycle, intent, configuration, result and permission callbacks
 * as methods a component implements to be notified of each event.
 */
package com.fenvabex;

import android.content.Intent;
import android.content.res.Configuration;

public interface IActivityLifecycle {
    void onActivityCreate();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    void onNewIntent(Intent  intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onRestart();

}
