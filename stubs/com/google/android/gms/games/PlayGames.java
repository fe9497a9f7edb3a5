/*
 * Stand-in for the Play Games v2 SDK's entry point (the Play Games client can't be had here). The
 * sign-in service is one local player kept on the device in this stand-in's own preferences: its
 * id is made on the first sign-in and kept, and whether it is signed in is kept beside it.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public final class PlayGames {

    static final String KEY_PLAYER_ID = "player_id";
    static final String KEY_SIGNED_IN = "signed_in";

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        PlayGamesSdk.checkInitialized();
        return new GamesSignInClient(activity.getApplicationContext());
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        PlayGamesSdk.checkInitialized();
        return new PlayersClient(activity.getApplicationContext());
    }

    /** The local player's store; fails as the service would while Play services are missing. */
    static SharedPreferences store(Context context) throws ApiException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new ApiException(new Status(new ConnectionResult(status), "Play services is missing"));
        }
        return context.getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
    }
}
