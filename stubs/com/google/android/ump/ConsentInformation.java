/*
 * Stand-in for the User Messaging Platform's consent information (the consent SDK can't be had
 * here). The status comes from the IAB TCF values in the default preferences, read as the app
 * reads them: IABTCF_gdprApplies (a missing value counts as 1) other than 1 means consent is not
 * required; otherwise a stored IABTCF_PurposeConsents string means the user's choice was
 * obtained, and none means consent is still required. Update answers arrive on the main looper.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class ConsentInformation {

    private static final String TAG = "ConsentInformation";

    public static final class ConsentStatus {
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Re-reads the stored values and answers later on the main looper; an activity that is gone
     * or finishing gets a failure.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        Log.i(TAG, "consent info update, under age of consent: " + params.isTagForUnderAgeOfConsent());
        if (activity == null || activity.isFinishing()) {
            FormError error = new FormError(FormError.ErrorCode.INVALID_OPERATION,
                    "Consent info update needs a running activity");
            mainHandler.post(() -> onFailure.onConsentInfoUpdateFailure(error));
            return;
        }
        // No request is made and nothing is stored, while the UMP SDK fetches the status from its
        // server and can fail on a network error.
        mainHandler.post(() -> {
            Log.i(TAG, "consent status: " + getConsentStatus());
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    /**
     * Read from the preferences on every call, while the UMP SDK answers from its last update and
     * gives UNKNOWN, a status this stub lacks, until one completes.
     */
    public int getConsentStatus() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getInt("IABTCF_gdprApplies", 1) != 1) {
            return ConsentStatus.NOT_REQUIRED;
        }
        if (!preferences.getString("IABTCF_PurposeConsents", "").isEmpty()) {
            return ConsentStatus.OBTAINED;
        }
        return ConsentStatus.REQUIRED;
    }

    /** Ads may be requested once consent is not required or the user's choice was obtained. */
    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
    }
}
