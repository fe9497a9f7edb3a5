/*
 * Stand-in for the Play in-app review manager factory, under the renamed name the code calls (the
 * Play review client can't be had here). Answers come later, on the main looper, through Tasks: a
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

public final class a_2 {

    private a_2() {
    }

    public static s5.a_2 a(Context context) {
        return new Manager(context.getApplicationContext());
    }

    private static final class Manager implements s5.a_2 {
        private final Context context;

        Manager(Context context) {
            this.context = context;
        }

        @Override
        public Task<b> a() {
            return Tasks.call(() -> {
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (status != ConnectionResult.SUCCESS) {
                    throw new ApiException(new Status(new ConnectionResult(status), "Play services is missing"));
                }
                return new b();
            });
        }

        @Override
        public Task<Void> b(Activity activity, b info) {
            return Tasks.call(() -> {
                if (info == null) {
                    throw new IllegalArgumentException("The review flow was not requested");
                }
                return null;
            });
        }
    }
}
