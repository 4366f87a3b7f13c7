/*
 * Plugs AppsFlyer attribution into the app lifecycle as an IAP module. onApplicationCreate
 * initialises the SDK with a dev key from manifest metadata. It also registers listeners that only
 * log conversion, attribution and purchase-validation results, and sets up ad revenue reporting.
 * onActivityCreate then starts tracking with advertising identifiers disabled and attaches a
 * customer user id once one is available. The activity step calls start without init, so it relies
 * on the application step having run first.
 */
package com.fenvabex.libraryappsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.fenvabex.MyApplication;
import com.fenvabex.iap.AbstractGameIapModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.util.Map;

import org.OpenUDID.OpenUDID_manager;

public class AppsFlyerModule extends AbstractGameIapModule {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    // region 回调
    private AppsFlyerInAppPurchaseValidatorListener validatorListener = new AppsFlyerInAppPurchaseValidatorListener() {
        @Override
        public void onValidateInApp() {
            LogUtils.D("Purchase validated successfully");
        }
        @Override
        public void onValidateInAppFailure(String error) {
            LogUtils.D("onValidateInAppFailure :" + error);
        }
    };

    private AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            // Each attribute is only logged and the data is not stored, so nothing else in the app
            // can read it.
            for (String attrName : conversionData.keySet()) {
                LogUtils.D("AppsFlyer onConversionDataSuccess attribute:" + attrName + " = " + conversionData.get(attrName));
            }
        }
        @Override
        public void onConversionDataFail(String error) {
            LogUtils.D("AppsFlyer onConversionDataFail:"  + error);
        }
        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            LogUtils.D("AppsFlyer onAppOpenAttribution");
            for (String attrName : attributionData.keySet()) {
                LogUtils.D("AppsFlyer onAppOpenAttribution attribute :" + attrName + " = " + attributionData.get(attrName));
            }
        }
        @Override
        public void onAttributionFailure(String error) {
            LogUtils.D("AppsFlyer onAttributionFailure:" + error);
        }
    };
    // endregion

    @Override
    public void onApplicationCreate() {
        super.onApplicationCreate();
        final MyApplication application = ModuleProvider.get().application;

        LogUtils.D("AppsFlyer init");

        String appsFlyerDevKey = MetaDataUtils.getStringValue("appsflyerDevKey");
        // An empty metadata value falls back to the built-in AF_DEV_KEY constant.
        if (appsFlyerDevKey.isEmpty()){
            LogUtils.D("appsflyerDevKey is empty,use default:" + AF_DEV_KEY);
            appsFlyerDevKey = AF_DEV_KEY;
        }
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionListener, application);
        // SDK debug logging follows the FLAG_DEBUGGABLE bit of the installed app, so
        // non-debuggable builds get no SDK debug output.
        AppsFlyerLib.getInstance().setDebugLog(isApkInDebug(application));
        AppsFlyerLib.getInstance().registerValidatorListener(application, validatorListener);
        AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(application).build());
    }

    private boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Any failure while reading ApplicationInfo counts as a non-debuggable build.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();

        final Activity activity = ModuleProvider.get().activity;
        // Set before start, so the session that start opens is already reported without
        // advertising identifiers.
        AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(true);
        AppsFlyerLib.getInstance().start(activity);
        LogUtils.D("AppsFlyer start");
        // The user id arrives asynchronously, after start has run. On failure the OpenUDID value
        // is used if there is one; otherwise no customer id is set.
        DeviceUtils.getDeviceIdByGooglePlay(activity, new DeviceUtils.Callback() {
            @Override
            public void onSuccess(String deviceId) {
                AppsFlyerLib.getInstance().setCustomerUserId(deviceId);
            }
            @Override
            public void onFailed(String error) {
                if (OpenUDID_manager.getOpenUDID() != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(OpenUDID_manager.getOpenUDID());
                }
            }
        });
    }
}
