/*
 * A gift-code dialog. Its confirm button trims the field and stops with a toast when the text is
 * empty. Otherwise it disables itself, reports state 1 and posts a JSON body (package name,
 * FENVABEX_CHANNEL meta-data value, device id, code) to the redeem server. An act 1 answer
 * dismisses the dialog and reports 2. Any other act, an unreadable answer or a failed request goes
 * through failed(), which shows a toast, re-enables the button and reports 3. The callback lives
 * in a field that only show() sets.
 */
package com.fenvabex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvabex.R;
import com.fenvabex.auid.AuidManager;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.MetaDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog with a gift-code field and a confirm button; the code is checked by the redeem server.
 */
public class GiftCodeDialogFragment extends DialogFragment {

    /**
     * state: 1 the code is being checked, 2 it was redeemed, 3 it was refused or the check failed.
     */
    public interface Callback {
        void onState(int state);
    }

    private static final String TAG = "GiftCodeDialogFragment";
    private static final String REDEEM_URL = "https://redeem.gamestudio.example/redeem";

    /**
     * This is a plain field, not an argument in the bundle, so only an instance made by show() has
     * it; on any other instance report() does nothing.
     */
    private Callback callback;

    public static void show(FragmentManager fragmentManager, Callback callback) {
        GiftCodeDialogFragment fragment = new GiftCodeDialogFragment();
        fragment.callback = callback;
        fragment.show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fenvabex_dialog_gift_code, null);
        EditText input = view.findViewById(R.id.gift_code_input);
        Button confirm = view.findViewById(R.id.gift_code_confirm);
        confirm.setOnClickListener(v -> {
            Context context = getActivity().getApplicationContext();
            String code = input.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(context, R.string.gift_code_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabling the button before the request keeps a second tap from sending the same
            // code again while the first is pending; failed() is the only path that enables it
            // again.
            confirm.setEnabled(false);
            report(1);
            redeem(context, code, confirm);
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.gift_code_title)
                .setView(view)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        GameUtils.hideWindowNavigationBar(getDialog().getWindow());
    }

    private void redeem(Context context, String code, Button confirm) {
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("appId", context.getPackageName());
            json.put("channel", MetaDataUtils.getStringValue("FENVABEX_CHANNEL"));
            // The id is "" until AuidManager has one, so the request is still sent, just without a
            // device id.
            json.put("udid", getAuid());
            json.put("code", code);
            body = json.toString();
        } catch (JSONException e) {
            // The keys are constant strings, so this is not expected to happen; if it does, the
            // error is rethrown unchecked instead of sending a partial body.
            throw new IllegalStateException(e);
        }

        HttpRequest request = new HttpRequest.ClientBuilder()
                .addBodyParams(body)
                .build();
        HttpUtils.getInstance().post(TAG, REDEEM_URL, request, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                // The maker's envelope: only act 1 redeems; any other act shows the server's msg.
                try {
                    JSONObject root = new JSONObject(response);
                    if (root.getInt("act") == 1) {
                        // The answer can arrive after the dialog has already been closed.
                        // dismissAllowingStateLoss also works after the activity has saved its
                        // state, where a plain dismiss would throw.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                        report(2);
                    } else {
                        // The server's msg is shown as the toast. If msg is missing, getString
                        // throws and the catch below shows the generic gift_code_failed text
                        // instead.
                        failed(context, root.getString("msg"), confirm);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "redeem answer unreadable: " + response);
                    failed(context, context.getString(R.string.gift_code_failed), confirm);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.w(TAG, "redeem request failed", throwable);
                failed(context, context.getString(R.string.gift_code_failed), confirm);
            }
        });
    }

    /**
     * Each failure path ends here, so the player can retry: the toast comes first, then the button
     * is enabled again, then state 3 is reported.
     */
    private void failed(Context context, String message, Button confirm) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        confirm.setEnabled(true);
        report(3);
    }

    private void report(int state) {
        if (callback != null) {
            callback.onState(state);
        }
    }

    /**
     * An uninitialized id gives "" rather than calling getUniqueIdInfo().
     */
    private static String getAuid() {
        if (AuidManager.INSTANCE.isUniqueIdInitialized()) {
            return AuidManager.INSTANCE.getUniqueIdInfo().getId();
        }
        return "";
    }
}
