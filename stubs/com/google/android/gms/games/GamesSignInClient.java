/*
 * Stand-in for the Play Games v2 sign-in client (the Play Games client can't be had here).
 * Answers come later, on the main looper, through Tasks: isAuthenticated reads whether the local
 * player is signed in; signIn signs it in (making its id the first time).
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {

    private final Context context;

    GamesSignInClient(Context context) {
        this.context = context;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.call(() -> new AuthenticationResult(
                PlayGames.store(context).getBoolean(PlayGames.KEY_SIGNED_IN, false)));
    }

    /**
     * No sign-in screen is shown and the answer is always authenticated, while the Play Games
     * service may show one and can end unauthenticated.
     */
    public Task<AuthenticationResult> signIn() {
        return Tasks.call(() -> {
            SharedPreferences store = PlayGames.store(context);
            SharedPreferences.Editor editor = store.edit();
            if (store.getString(PlayGames.KEY_PLAYER_ID, null) == null) {
                editor.putString(PlayGames.KEY_PLAYER_ID, UUID.randomUUID().toString());
            }
            editor.putBoolean(PlayGames.KEY_SIGNED_IN, true).apply();
            return new AuthenticationResult(true);
        });
    }
}
