package com.fenvabex.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.fenvabex.MyApplication;
import com.fenvabex.R;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.GameUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

/**
 * The start-up requests to the maker's servers. Each asks with appId, channel and version; the
 * answer is the maker's envelope {"act":1,"msg":…,"data":…}, and the data of an act 1 answer is
 * kept as text. A field stays as it was ("" until answered) on any failure.
 */
public class InitializeApi {

    private static final String TAG = "InitializeApi";
    private static final String API_URL = "https://mgapi.gamestudio.example";
    private static final String CHECK_UPDATE_URL = "https://version-upgrade.gamestudio.example/check";

    /**
     * Each field stays "" until an act 1 answer; a JSON null data also gives "".
     */
    public String productInfo = "";
    public String reviewStatus = "";
    public String praiseRewardedParam = "";

    public void requestProductInfo() {
        request(API_URL + "/product_info", data -> productInfo = data);
    }

    public void requestReviewStatus() {
        request(API_URL + "/review_status", data -> reviewStatus = data);
    }

    public void requestPraiseRewardedParam() {
        request(API_URL + "/praise_rewarded_param", data -> praiseRewardedParam = data);
    }

    /**
     * When the answer's data names a version newer than the app's, shows a dialog whose Update
     * button opens the answer's url and whose Later button closes it.
     */
    public void checkUpdate() {
        request(CHECK_UPDATE_URL, data -> {
            // The data must be a JSON object text with "version" and "url". A JSONException here
            // is caught in request and logged as a bad answer.
            JSONObject update = new JSONObject(data);
            String version = update.getString("version");
            String current = ModuleProvider.get().application.getVersionName();
            // An equal or older version shows nothing: "1.9" against "1.10" gives a negative
            // result.
            if (compareVersions(version, current) <= 0) {
                Log.d(TAG, "No update: " + version + " is not newer than " + current);
                return;
            }
            String url = update.getString("url");
            Activity activity = ModuleProvider.get().activity;
            // With no live activity the update is dropped without a dialog.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Not cancelable, so the back key and outside taps do not close it; only its buttons
            // do.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_dialog_title)
                    .setMessage(activity.getString(R.string.update_dialog_message, version))
                    .setPositiveButton(R.string.update_dialog_update, (d, which) -> GameUtils.openUrl(activity, url))
                    .setNegativeButton(R.string.update_dialog_later, (d, which) -> d.dismiss())
                    .setCancelable(false)
                    .show();
            GameUtils.hideWindowNavigationBar(dialog.getWindow());
        });
    }

    /**
     * Lets a handler throw JSONException, which onSuccess reports as a bad answer.
     */
    private interface DataHandler {
        void onData(String data) throws JSONException;
    }

    private void request(String url, DataHandler handler) {
        MyApplication application = ModuleProvider.get().application;
        HttpRequest request = new HttpRequest.ClientBuilder()
                .addUrlParams("appId", application.getPackageName())
                .addUrlParams("channel", application.getCurrentChannel())
                .addUrlParams("version", application.getVersionName())
                .build();
        HttpUtils.getInstance().get(TAG, url, request, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The envelope must carry act, msg and data, and only act 1 is a success.
                    JSONObject root = new JSONObject(response);
                    // A missing act or msg throws, so even a success must carry msg.
                    int act = root.getInt("act");
                    String msg = root.getString("msg");
                    if (act != 1) {
                        Log.e(TAG, "Request failed. url = " + url + " | act = " + act + " | msg = " + msg);
                        return;
                    }
                    handler.onData(root.isNull("data") ? "" : root.getString("data"));
                    Log.d(TAG, "Request success. url = " + url);
                } catch (JSONException e) {
                    Log.e(TAG, "Request failed. url = " + url + " | bad answer: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "Request failed. url = " + url + " | msg = " + (throwable instanceof HttpException
                        ? "HTTP " + ((HttpException) throwable).code() : String.valueOf(throwable)));
            }
        });
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"); a missing part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        // A null current version has no parts, so "1.0" counts as newer than it.
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Long.compare(number(left, i), number(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    // The leading digits of a part ("2-beta" gives 2); none give 0.
    private static long number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        // At most 18 digits, so parseLong cannot overflow; "2-beta" gives 2 and "beta" gives 0.
        String digits = parts[i].trim().replaceFirst("^(\\d{0,18}).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
