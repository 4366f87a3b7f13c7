// Stand-in for Google User Messaging Platform (UMP): not the real SDK (which is not served here); only the members this program calls.
package com.google.android.ump;

import android.app.Activity;

/** A form that shows nothing: showing it is dismissed at once, without error. */
public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
