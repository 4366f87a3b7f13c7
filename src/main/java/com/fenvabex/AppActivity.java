/*
 * Hosts the game and lets pluggable modules follow its lifecycle. onCreate registers this activity
 * with the shared ModuleProvider, takes the module list once and then notifies each module in list
 * order. Each later lifecycle and result callback is forwarded to every module in that same list,
 * so onCreate must run first. The notch query is deferred until after creation and is published
 * through static fields of ChannelUtils. Two accessors use reflection to fetch an object from a
 * module's getIabHelper method.
 */
package com.fenvabex;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.fenvabex.jni.ChannelUtils;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.NotchUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AppActivity extends CocosDelegateActivity {

    /**
     * Set once in onCreate and reused by every forwarding callback, so all of them see the same
     * modules in the same order.
     */
    private List<IModule> mModules;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider refers to this activity before any module receives onActivityCreate below.
        ModuleProvider.get().activity = this;
        mModules = ModuleProvider.get().getGameModules();

        // Posting to the decor view runs the notch query on the UI thread after onCreate returns,
        // when the window's view is attached, rather than during creation.
        getWindow().getDecorView().post(this::configNotchScreen);

        for (IModule module :
                mModules) {
            module.onActivityCreate();
        }
    }

    private void configNotchScreen() {
        LogUtils.D("notch screen params request start.");
        ChannelUtils.isNotchScreen = NotchUtils.getInstance().isNotchScreen(getWindow());
        Rect rect = NotchUtils.getInstance().getNotchProperties(getWindow());
        // notchProperties is written only when the window has a notch and a rect came back;
        // otherwise any earlier value is kept. A rect of left 0, top 0, right 0, bottom 80 becomes
        // "0,0,0,80".
        if(ChannelUtils.isNotchScreen && rect != null) {
            ChannelUtils.notchProperties = rect.left + "," + rect.top + ","
                    + rect.right + "," + rect.bottom;
            LogUtils.D(ChannelUtils.isNotchScreen + ">>" + ChannelUtils.notchProperties);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hiding is applied again here and on focus changes because the system can show the
        // navigation bar again, for example after a dialog or on return from another app.
        GameUtils.hideWindowNavigationBar(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        GameUtils.hideWindowNavigationBar(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IModule module :
                mModules) {
            module.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (IModule module :
                mModules) {
            module.onActivityPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (IModule module :
                mModules) {
            module.onActivityDestroy();
        }

        // Modules get onActivityDestroy before the provider recycles them.
        ModuleProvider.get().recycle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IModule module :
                mModules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (IModule module :
                mModules) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Finds the module by its class name and calls its public no-argument getIabHelper method. It
     * returns null when the method is missing, inaccessible or throws.
     */
    public Object getIabHelper() {
        Object object = null;
        try {
            IModule gameModule = ModuleProvider.get().getGameModule("com.fenvabex.googlemax.GoogleMaxModule");
            Method method = gameModule.getClass().getMethod("getIabHelper");
            object = method.invoke(gameModule);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Follows the same reflective pattern as getIabHelper but targets a different module class.
     */
    public Object getIabHelperForMD() {
        Object object = null;
        try {
            IModule gameModule = ModuleProvider.get().getGameModule("com.fenvabex.libmoduoversea.MDOverseaModule");

            Method method = gameModule.getClass().getMethod("getIabHelper");
            object = method.invoke(gameModule);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return object;
    }
}
