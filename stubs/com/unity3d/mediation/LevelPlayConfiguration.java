/*
 * Stand-in for the configuration the LevelPlay SDK answers a successful init with (the ad service
 * can't be had here). No server configures anything here, so it holds nothing.
 */
package com.unity3d.mediation;

public class LevelPlayConfiguration {

    LevelPlayConfiguration() {
    }
}
