/*
 * Stand-in for the Play Games v2 player (the Play Games client can't be had here): the local
 * player's kept id.
 */
package com.google.android.gms.games;

/**
 * Only the id is kept, while the Play Games Player also gives a display name and images.
 */
public class Player {

    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
