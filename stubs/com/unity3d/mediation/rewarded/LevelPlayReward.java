/*
 * Stand-in for the LevelPlay SDK's reward (the ad service can't be had here).
 */
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {

    private final String name;
    private final int amount;

    LevelPlayReward(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
