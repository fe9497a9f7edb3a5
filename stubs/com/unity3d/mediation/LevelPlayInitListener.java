/*
 * Stand-in for the LevelPlay SDK's init listener (the ad service can't be had here).
 */
package com.unity3d.mediation;

public interface LevelPlayInitListener {

    void onInitFailed(LevelPlayInitError error);

    void onInitSuccess(LevelPlayConfiguration configuration);
}
