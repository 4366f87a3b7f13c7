/*
 * Caches the names of installed packages for other SDK code. The first use of the class takes the
 * PackageManager and queues a refresh on a single background thread. getInstalledGame returns the
 * live list, which stays empty until that refresh finishes and is emptied whenever the privacy
 * policy is not granted.
 */
package com.fenvabex.libpromo.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenvabex.libpromo.PromoteSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PackagesUtils {

    private static PackageManager packageManager;
    private static List<String> installedPackage = new CopyOnWriteArrayList<>();
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        if(PromoteSDK.getContext() != null) {
            packageManager = PromoteSDK.getContext().getPackageManager();
        }
        updateInstalledPackageList();
    }

    public static void destroy() {
        // After shutdown the executor takes no new tasks, so updateInstalledPackageList must not
        // be called after destroy.
        executor.shutdown();
        packageManager = null;
    }

    public static void updateInstalledPackageList() {
        // The single-thread executor keeps refreshes from overlapping; clear followed by addAll
        // lets a reader briefly see an empty list.
        executor.execute(() -> {
            if(packageManager == null) return;

            if(PromoteSDK.privacyPolicyGranted()) {
                List<String> names = new ArrayList<>();
                for (PackageInfo info : packageManager.getInstalledPackages(0)) {
                    names.add(info.packageName);
                }
                installedPackage.clear();
                installedPackage.addAll(names);
            } else {
                installedPackage.clear();
            }
        });
    }

    public static List<String> getInstalledGame() {
        return installedPackage;
    }
}
