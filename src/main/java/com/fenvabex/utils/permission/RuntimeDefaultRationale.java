/*
 * Builds a dialog that names the requested permissions, with their display texts joined by a
 * separator string, and leaves the request's outcome to its buttons: the positive one calls the
 * executor's execute, the negative one its cancel. The navigation bar is then hidden on the window
 * of the dialog that is showing.
 */
package com.fenvabex.utils.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.fenvabex.R;
import com.fenvabex.utils.GameUtils;

import java.util.List;

/**
 * A dialog naming the permissions the game needs; Continue asks for them, Cancel gives up.
 */
public class RuntimeDefaultRationale implements PermissionUtils.Rationale {

    @Override
    public void showRationale(Context context, List<String> permissions, PermissionUtils.RequestExecutor executor) {
        String names = TextUtils.join(context.getString(R.string.dialog_rationale_msg2_sep),
                Permission.transformText(context, permissions));
        // The dialog is not cancelable, so neither back nor a touch outside can close it without
        // calling the executor.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.permission_rationale_title)
                .setMessage(context.getString(R.string.dialog_rationale_msg, names))
                .setPositiveButton(R.string.dialog_button_continue, (d, which) -> executor.execute())
                .setNegativeButton(R.string.dialog_button_cancel, (d, which) -> executor.cancel())
                .show();
        GameUtils.hideWindowNavigationBar(dialog.getWindow());
    }
}
