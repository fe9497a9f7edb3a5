/*
 * Stand-in for Google Play services' availability check (the Play services client can't be had
 * here). Play services count as present when the package com.google.android.gms is installed on
 * the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Only whether the package is installed is checked, so this never gives
     * SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED, which Play services reports for an old
     * or disabled install.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * The requestCode is ignored and the button only closes the dialog, while the Play services
     * dialog leads to an activity that resolves the error.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        String problem;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                problem = "Google Play services is missing on this device.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                problem = "Google Play services needs an update.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                problem = "Google Play services is disabled.";
                break;
            default:
                problem = "Google Play services is unavailable (error " + errorCode + ").";
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(problem)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
