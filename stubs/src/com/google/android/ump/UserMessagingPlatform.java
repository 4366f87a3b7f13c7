// Stand-in for Google User Messaging Platform (UMP): not the real SDK (which is not served here); only the members this program calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/** Consent is not required here: no form is shown, and a form load succeeds. */
public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    /** Consent is not required, so the form is skipped and the listener hears a dismissal with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        // Succeeds at once here; a real form load goes over the network and may fail.
        onSuccess.onConsentFormLoadSuccess(new ConsentForm());
    }
}
