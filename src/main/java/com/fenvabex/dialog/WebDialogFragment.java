/*
 * A full-screen dialog that shows a web page. show() puts the title and url into the fragment's
 * arguments and keeps the close listener in a field. onCreateDialog builds the dialog from
 * fenvabex_dialog_web, makes the close button dismiss it, turns on JavaScript and DOM storage, and
 * loads the url. http and https links load inside the dialog, while other schemes go to
 * GameUtils.openWebUrl. onDismiss runs the listener at most once, and onDestroyView destroys the
 * WebView.
 */
package com.fenvabex.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenvabex.R;
import com.fenvabex.utils.GameUtils;

/**
 * A full-screen dialog with a title bar, a close button and a WebView on the given url.
 */
public class WebDialogFragment extends DialogFragment {

    public interface OnCloseListener {
        void onClose();
    }

    private static final String TAG = "WebDialogFragment";
    private static final String ARG_TITLE = "title";
    private static final String ARG_URL = "url";

    /**
     * Like the callback in the other dialogs, this is held in a field rather than in the
     * arguments, so only an instance made by show() has one.
     */
    private OnCloseListener onClose;
    private WebView webView;

    public static void show(FragmentManager fragmentManager, String title, String url) {
        show(fragmentManager, title, url, null);
    }

    /**
     * onClose runs once when the dialog closes (close button or back key).
     */
    public static void show(FragmentManager fragmentManager, String title, String url, OnCloseListener onClose) {
        WebDialogFragment fragment = new WebDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        fragment.onClose = onClose;
        fragment.show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fullscreen no-title theme makes the window cover the screen with no platform title;
        // the layout's own title view shows the text instead.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.fenvabex_dialog_web);
        TextView title = dialog.findViewById(R.id.web_dialog_title);
        title.setText(getArguments().getString(ARG_TITLE));
        dialog.findViewById(R.id.web_dialog_close).setOnClickListener(v -> dismiss());

        webView = dialog.findViewById(R.id.web_dialog_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Web pages stay in the dialog; other schemes (market, mailto, ...) go to the
                // apps that handle them.
                String scheme = request.getUrl().getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // Returning false lets the WebView load the page itself, inside the dialog.
                    return false;
                }
                GameUtils.openWebUrl(view.getContext(), request.getUrl().toString());
                // Returning true tells the WebView this load is handled, so it does not try to
                // open the scheme itself.
                return true;
            }
        });
        webView.loadUrl(getArguments().getString(ARG_URL));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateDialog, so getDialog() has its window here; the dialog's
        // window needs the bar hidden separately from the activity's.
        GameUtils.hideWindowNavigationBar(getDialog().getWindow());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onClose != null) {
            // Clearing the field before calling the listener means a second onDismiss, even one
            // started from inside the listener, finds null and does nothing.
            OnCloseListener listener = onClose;
            onClose = null;
            listener.onClose();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Destroying the WebView frees what it holds once the dialog's view goes. Setting the
            // field to null keeps a later onDestroyView from destroying it twice.
            webView.destroy();
            webView = null;
        }
    }
}
