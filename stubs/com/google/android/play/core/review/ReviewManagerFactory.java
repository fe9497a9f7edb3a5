/*
 * Stand-in for the Play in-app review manager factory (the Play review client can't be had here). Answers come later, on the main looper, through Tasks: a
 * review flow can be requested while Play services are installed; no review card can be shown
 * here, so a launched flow ends at once, as it does when the user closes it.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new Manager(context.getApplicationContext());
    }

    private static final class Manager implements ReviewManager {
        private final Context context;

        Manager(Context context) {
            this.context = context;
        }

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            return Tasks.call(() -> {
                // Play services is checked here, while the Play review API depends on the Play
                // Store app and fails with a ReviewException (PLAY_STORE_NOT_FOUND) when it is
                // missing.
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (status != ConnectionResult.SUCCESS) {
                    throw new ApiException(new Status(new ConnectionResult(status), "Play services is missing"));
                }
                return new ReviewInfo();
            });
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
            return Tasks.call(() -> {
                if (info == null) {
                    throw new IllegalArgumentException("The review flow was not requested");
                }
                return null;
            });
        }
    }
}
