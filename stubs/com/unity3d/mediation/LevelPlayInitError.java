/*
 * Stand-in for the LevelPlay SDK's init error (the ad service can't be had here).
 */
package com.unity3d.mediation;

/**
 * Carries no error code, unlike the SDK's init error.
 */
public class LevelPlayInitError {

    private final String errorMessage;

    LevelPlayInitError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
