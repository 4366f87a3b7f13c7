// Stand-in for Google User Messaging Platform (UMP): not the real SDK (which is not served here); only the members this program calls.
package com.google.android.ump;

/** Consent is never required here, so the stand-in reads nothing from the parameters. */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
