/*
 * Stand-in for the Play Games v2 players client (the Play Games client can't be had here).
 * getCurrentPlayer answers the signed-in local player later, on the main looper, through a Task,
 * and fails with SIGN_IN_REQUIRED while nobody is signed in.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final Context context;

    PlayersClient(Context context) {
        this.context = context;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.call(() -> {
            SharedPreferences store = PlayGames.store(context);
            if (!store.getBoolean(PlayGames.KEY_SIGNED_IN, false)) {
                throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No player is signed in"));
            }
            return new Player(store.getString(PlayGames.KEY_PLAYER_ID, null));
        });
    }
}
