/*
 * Stand-in for Google Play services' app set id client (the Play services client can't be had
 * here). The app set id is made once and kept in this stand-in's own preferences; it is answered
 * later, on the main looper, through a Task, and the Task fails while Play services are missing.
 */
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AppSetIdClient {

    private static final String PREFS = "com.google.android.gms.appset";

    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        return Tasks.call(() -> {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (status != ConnectionResult.SUCCESS) {
                throw new ApiException(new Status(new ConnectionResult(status), "Play services is missing"));
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString("app_set_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("app_set_id", id).apply();
            }
            return new AppSetIdInfo(id);
        });
    }
}
