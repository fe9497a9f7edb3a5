/*
 * Stand-in for the LevelPlay SDK's user segment (the ad service can't be had here).
 */
package com.unity3d.mediation.segment;

public class LevelPlaySegment {

    private String segmentName;

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }
}
