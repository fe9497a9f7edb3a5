/*
 * Connects the native bridge to the Play Store: one function opens the app's store listing, and
 * another asks the in-app review API to show a review prompt. The review request first checks that
 * Play services is usable and that the review library is on the classpath. It then runs two
 * chained tasks, one requesting review info and one launching the flow with it. The async callback
 * is answered with either a success flag or an error string. Both registered functions capture the
 * activity passed to init.
 */
package gms.market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import gms.nativeBridge.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class Market {
    // Class of the host activity
    private static Class<?> activityClass;

    /**
     * Request code handed to the resolution dialog; the dialog's result comes back to the activity
     * under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Test if play services is available
     *
     * @param activity Activity
     * @return true if it is available
     */
    public static boolean checkPlayServices(Activity activity) {

        // Returns true only on SUCCESS. For a user-fixable error it shows the resolution dialog
        // and still returns false, so the caller treats services as unavailable for this request.
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }

            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance()
                        .getErrorDialog(activity,
                                resultCode,
                                PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }


    /**
     * Test if the in-app review library is present
     *
     * @return true if it is available
     */
    public static boolean checkCanShowInAppReview() {
        try {
            // Probes by class name, so the check passes only when the review library is packaged
            // with the app.
            Class.forName("com.google.android.play.core.review.ReviewInfo");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Open the app's page in the store app, or on the Google Play website if no store app can handle it
     *
     */
    protected static void open(Activity activity) {
        try {
            String pkg = activity.getPackageName();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg));
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Failures from either launch, including no handler for the web URL, are printed and
            // swallowed so the bridge call still returns.
            e.printStackTrace();
        }
    }

    /**
     * Register functions
     *
     * @param activity The Activity
     */
    public static void init(Activity activity) {
        activityClass = activity.getClass();

        // Open the Google Play Market page
        NativeBridge.registerFunction("Market_open", (data) -> {
            open(activity);
            return new JSONObject();
        });
        // ask for in-App reviews
        NativeBridge.registerAsyncFunction("Market_asyncAskForReview", (data, callback) -> {
            JSONObject response = new JSONObject();
            // If either check fails, the reply carries the error key and the review API is skipped
            // entirely.
            if(!Market.checkPlayServices(activity) || !Market.checkCanShowInAppReview()){
                try {
                    response.put("error", "Play services is unavailable");
                    callback.call(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ReviewManager manager = ReviewManagerFactory.create(activity);

                // The first task fetches the review info that launchReviewFlow needs. Listeners
                // registered without an executor run on the main thread, which is where the flow
                // gets launched.
                manager.requestReviewFlow().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Task<Void> flow = manager.launchReviewFlow(activity, task.getResult());
                        flow.addOnCompleteListener(launchTask -> {
                            if (launchTask.isSuccessful()) {
                                JSONObject result = new JSONObject();
                                try {
                                    // The flag reflects only that the launch task completed, not
                                    // whether the user left a review.
                                    result.put("successful", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callback.call(result);
                            } else {
                                JSONObject errorResponse = new JSONObject();
                                try {
                                    // Error replies carry the exception's toString, that is, its
                                    // class name and message.
                                    errorResponse.put("error", launchTask.getException().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                callback.call(errorResponse);
                            }
                        });
                    } else {
                        JSONObject errorResponse = new JSONObject();
                        try {
                            errorResponse.put("error", task.getException().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callback.call(errorResponse);
                    }
                });
            }
        });
    }
}
