/*
 * Sets up the application, but only in the main process. It first reads channel and version
 * metadata, then configures the HTTPS client with a fixed host allow-list. Next it loads and sorts
 * game modules and starts the ad, unique-id, promotion and tracking libraries. Finally it loads a
 * feature-switch JSON asset on a background thread. initApplicationAttribute must run first
 * because later steps read the applicationInfo it stores. Modules get onApplicationCreate at
 * startup and onTerminate when the application terminates.
 */
package com.fenvabex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.auid.AuidManager;
import com.fenvabex.auid.Options;
import com.fenvabex.channels.Channels;
import com.fenvabex.channels.ChannelsFeature;
import com.fenvabex.libpromo.PromoteSDK;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.modules.MoreGameModule;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.AppHelper;
import com.fenvabex.utils.JacksonUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyApplication extends Application {

    private static final String GAME_MODULE_TAG = "game_module";
    public static final String TAG = "WJUtilsAndroid";

    /**
     * The field is volatile because the background loader replaces it while other threads read it
     * through getGameFeatureSwitch. Until loading succeeds, readers get the default instance.
     */
    private volatile ChannelsFeature channelsFeature = new ChannelsFeature();
    public String currentChannel;
    public String currentUmengChannel;
    public long versionCode;
    public String versionName;
    private ApplicationInfo applicationInfo;
    private Handler mainHandler;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Hosts are compared by exact string equality, so an unlisted subdomain of a listed host is
     * refused.
     */
    private static final String[] VERIFY_HOST_NAME_ARRAY = new String[]{
            "www.gamestudio.example",
            "track.gamestudio.example",
            "mgapi.gamestudio.example",
            "purchase.gamestudio.example",
            "gamepromote.gamestudio.example",
            "iap.gamestudio.example",
            "austatus.gamestudio.example",
            "redeem.gamestudio.example",
            "version-upgrade.gamestudio.example",
            "track.analytics.example",
            "192.168.0.23"
    };
    /**
     * All three checks must pass. A listed host whose certificate fails the platform's default
     * verification is still refused.
     */
    private static HostnameVerifier hostnameVerifier = (hostname, session) -> !TextUtils.isEmpty(hostname)
            && Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)
            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

    public String getCurrentChannel() {
        return currentChannel;
    }

    public String getCurrentUmengChannel() {
        return currentUmengChannel;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public ChannelsFeature getGameFeatureSwitch() {
        return channelsFeature;
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes from secondary dex files can load before
        // onCreate runs.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the process check, so the provider has the application in every process,
        // even those that skip the rest of initialization.
        ModuleProvider.get().application = this;

        if (!isMainProcess()) {
            return;
        }

        mainHandler = new Handler();
        // From Android P a separate WebView data directory is needed per process. A suffix is
        // added when the process name differs from the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // Order matters: applicationInfo filled here is dereferenced by initGameModule and
        // initLibrary.
        initApplicationAttribute();
        AppHelper.init(this);
        initNetworkModule();

        initGameModule();

        initLibrary();

        initGameFeatureSwitch();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        List<IModule> modules = ModuleProvider.get().getGameModules();

        for (IModule module :
                modules) {
            module.onTerminate();
        }
    }

    private void initLibrary() {
        // All library initialization is skipped when the boolean metadata hcg_project is true,
        // unless the current channel equals the CHUANYIN value.
        if (MetaDataUtils.getBooleanValue("hcg_project") &&
                !Channels.LBPublish.CHUANYIN.value.equals(currentChannel)) {
            return;
        }
        // 广告相关配置
        AdManager.setDebugModule(applicationInfo.metaData.getBoolean("debug.admanager"));
        AdManager.init();

        // The options are set on AuidManager before initUniqueId is called.
        AuidManager.INSTANCE.setContext(this)
                .setOptions(new Options.Builder()
                        .enableGoogleSetID(true)
                        .enableAndroidID(true)
                        .build());
        AuidManager.INSTANCE.initUniqueId();

        // Bundle.getBoolean returns false for a missing key, so the debug flags read here default
        // to off.
        PromoteSDK.setDebugModule(applicationInfo.metaData.getBoolean("debug.promote"));
        PromoteSDK.init(this);

        FenvabexTracking.setDebugModule(applicationInfo.metaData.getBoolean("debug.track"));
        FenvabexTracking.init(this);
    }

    private void initGameFeatureSwitch() {
        // A dedicated HandlerThread moves asset reading and JSON parsing off the main thread. The
        // thread is quit after a successful parse.
        workThread = new HandlerThread("GameApplication-work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        workHandler.post(() -> {
            try {
                StringBuilder builder = new StringBuilder();
                InputStream inputStream = getAssets().open("game_switch.json");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Line breaks are dropped while reading. This is harmless for JSON because they
                // are only whitespace there.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                // On IOException this assignment never happens, so channelsFeature keeps its
                // default instance.
                channelsFeature = JacksonUtils.stringAsBean(builder.toString(), ChannelsFeature.class);
                Log.d(TAG, "Application init game feature switch success. ");
                workThread.quit();
            } catch (IOException ignored) {

            }
        });
    }

    private void initApplicationAttribute() {
        try {
            // Any failure, such as a missing metadata bundle, is swallowed and leaves both channel
            // fields null.
            applicationInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            currentChannel = applicationInfo.metaData.getString("FENVABEX_CHANNEL");
            currentUmengChannel = applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception ignored) {

        }

        PackageInfo packageInfo;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            // From Android P the long version code is read, which can include a major version in
            // its upper 32 bits; earlier releases expose only the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
    }

    /**
     * MainModule and MoreGameModule are always loaded first. Then each metadata key whose value is
     * the string "game_module" is treated as a module class name; for example, key
     * com.example.FooModule with value game_module loads that class. After sorting, modules get
     * onApplicationCreate in the sorted order.
     */
    private void initGameModule() {
        ModuleProvider moduleProvider = ModuleProvider.get();
        moduleProvider.getGameModule(MainModule.class);
        moduleProvider.getGameModule(MoreGameModule.class);
        for (String modClassName :
                applicationInfo.metaData.keySet()) {
            Object value = applicationInfo.metaData.get(modClassName);
            if (value instanceof String && GAME_MODULE_TAG.equals(value)) {
                moduleProvider.getGameModule(modClassName);
            }
        }
        moduleProvider.sortModulesMap();

        List<IModule> modules = moduleProvider.getGameModules();

        for (IModule module :
                modules) {
            module.onApplicationCreate();
        }
    }

    /**
     * True only when this pid's running process name matches the process name declared in
     * ApplicationInfo.
     */
    public boolean isMainProcess() {
        return isPidOfProcessName(android.os.Process.myPid(), getMainProcessName());
    }

    public String getMainProcessName() {
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), 0);
            return app.processName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns false when processName is null or the pid is not among the running processes.
     */
    public boolean isPidOfProcessName(int pid, String processName) {
        if (processName == null) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
            // 此app进程已经启动
            if (appProcess.pid == pid) {
                return appProcess.processName.equals(processName);
            }
        }
        return false;
    }

    /**
     * Builds a TLS socket factory from the platform's default trust manager and hands it to
     * HttpUtils together with the allow-list verifier. If any of the three caught exceptions
     * occurs, it is printed and HttpUtils.initClient is never called.
     */
    private void initNetworkModule() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null KeyStore makes the factory use the system's default
            // certificate store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one X509TrustManager is required. Any other result throws
            // IllegalStateException, which is not among the caught exceptions and leaves this
            // method.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            HttpUtils.ClientBuilder builder = new HttpUtils.ClientBuilder();
            builder.sslSocketFactory(sslSocketFactory, trustManager).hostnameVerifier(hostnameVerifier);
            HttpUtils.initClient(builder);

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }
}
