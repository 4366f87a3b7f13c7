/*
 * An alert dialog that hides the navigation bar each time it is shown. Builder collects a title, a
 * message and at most one positive button. Its show() creates the XDialog, applies these values
 * and shows it, which in turn hides the bar on the dialog's window.
 */
package com.fenvabex.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fenvabex.R;
import com.fenvabex.utils.GameUtils;

/**
 * A message dialog with one button that keeps the game's navigation bar hidden while it shows.
 */
public class XDialog extends AlertDialog {

    protected XDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // The bar is hidden only after super.show(), so the flags apply to the window as it is
        // shown.
        super.show();
        GameUtils.hideWindowNavigationBar(getWindow());
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * An empty text takes the string game_api_ok; a null listener only closes the dialog.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            // For example, setPositiveButton("", l) or setPositiveButton(null, l) labels the
            // button with game_api_ok.
            this.positiveText = TextUtils.isEmpty(text) ? context.getString(R.string.game_api_ok) : text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(textId), listener);
        }

        public XDialog show() {
            XDialog dialog = new XDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // If no setPositiveButton call was made, positiveText stays null and the dialog has no
            // button at all.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            dialog.show();
            return dialog;
        }
    }
}
