/*
 * Stand-in for the LevelPlay SDK's impression data listener (the ad service can't be had here).
 */
package com.unity3d.mediation.impression;

public interface LevelPlayImpressionDataListener {

    void onImpressionSuccess(LevelPlayImpressionData impressionData);
}
