/*
 * Stand-in for the LevelPlay SDK's ad error (the ad service can't be had here).
 */
package com.unity3d.mediation;

/**
 * Offers no getters here, unlike the SDK's ad error.
 */
public class LevelPlayAdError {

    private final String adUnitId;
    private final String errorMessage;

    LevelPlayAdError(String adUnitId, String errorMessage) {
        this.adUnitId = adUnitId;
        this.errorMessage = errorMessage;
    }
}
