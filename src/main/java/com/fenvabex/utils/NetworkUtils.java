/*
 * Answers connectivity questions from the ConnectivityManager's active network, which is looked up
 * again on each call.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isInternetConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWIFIConnected() {
        NetworkInfo info = activeNetwork();
        // A connected network of any other type, such as mobile, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppHelper.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no manager or no active network, both checks return false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
