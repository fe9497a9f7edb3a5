/*
 * Stand-in for the User Messaging Platform's entry point (the consent SDK can't be had here). No
 * consent form can be shown here: the listener is told, on the main looper, that the form was not
 * needed or, when consent is still required, that it was dismissed without a choice.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UserMessagingPlatform {

    private static final String TAG = "UserMessagingPlatform";

    private UserMessagingPlatform() {
    }

    /** The consent state lives in the app's default preferences, so each answer reads them anew. */
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        boolean required = getConsentInformation(activity).getConsentStatus()
                == ConsentInformation.ConsentStatus.REQUIRED;
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, required ? "consent form dismissed, no form can be shown here"
                    : "consent form not required");
            // The error passed is always null here, even when consent is required; the SDK shows
            // the form first and passes a FormError when it cannot.
            listener.onConsentFormDismissed(null);
        });
    }
}
