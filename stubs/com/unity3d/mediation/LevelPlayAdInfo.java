/*
 * Stand-in for the LevelPlay SDK's ad info (the ad service can't be had here): which ad object,
 * ad unit, format and placement an ad callback is about, and the load ("auction") it came from.
 */
package com.unity3d.mediation;

/**
 * Offers no public getters here, unlike the SDK's ad info.
 */
public class LevelPlayAdInfo {

    final String adId;
    final String adUnitId;
    final String adFormat;
    final String placementName;
    final String auctionId;

    LevelPlayAdInfo(String adId, String adUnitId, String adFormat, String placementName, String auctionId) {
        this.adId = adId;
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        this.placementName = placementName;
        this.auctionId = auctionId;
    }

    @Override
    public String toString() {
        return "LevelPlayAdInfo{adId=" + adId + ", adUnitId=" + adUnitId + ", adFormat=" + adFormat
                + ", placementName=" + placementName + ", auctionId=" + auctionId + "}";
    }
}
