/*
 * Stand-in for the User Messaging Platform's consent form listener type (the consent SDK can't be
 * had here). No form can be shown here.
 */
package com.google.android.ump;

/**
 * Unlike the UMP ConsentForm, this has no show method.
 */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** The error is null when the form was not needed or was dismissed. */
        void onConsentFormDismissed(FormError formError);
    }
}
