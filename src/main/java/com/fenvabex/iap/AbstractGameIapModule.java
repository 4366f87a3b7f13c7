/*
 * Supplies an empty body for each callback that IModule and its parent IActivityLifecycle declare
 * here, so a module such as MoreGameModule writes only the callbacks it uses.
 */
package com.fenvabex.iap;

import android.content.Intent;
import android.content.res.Configuration;

import com.fenvabex.modules.IModule;

/**
 * A game module whose callbacks do nothing; a module overrides only those it needs.
 */
public abstract class AbstractGameIapModule implements IModule {

    @Override
    public void onApplicationCreate() {
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void onReceiveCppMessage(int type, String str) {
    }

    @Override
    public String onReceiveCppMessageAndReturn(int type, String data) {
        // Null means this module does not answer, so the engine's question goes on to the next
        // module. A subclass that answers must return non-null.
        return null;
    }

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRestart() {
    }
}
