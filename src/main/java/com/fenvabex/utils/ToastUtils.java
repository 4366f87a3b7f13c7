/*
 * Shows short toasts on the main thread, whichever thread calls.
 */
package com.fenvabex.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts, from any thread.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(int resId) {
        // The string is looked up in the application's resources, and an unknown id throws there
        // on the calling thread.
        show(AppHelper.getApplication().getString(resId));
    }

    public static void show(CharSequence text) {
        Runnable toast = () -> Toast.makeText(AppHelper.getApplication(), text, Toast.LENGTH_SHORT).show();
        // On the main thread the toast shows at once, and from any other thread it is posted to
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
