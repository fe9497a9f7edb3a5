/*
 * Stand-in for the LevelPlay SDK's impression data (the ad service can't be had here): what one
 * display of an ad was, as LevelPlay reports it to the impression listeners.
 */
package com.unity3d.mediation.impression;

public class LevelPlayImpressionData {

    private final String mediationAdUnitName;
    private final String adFormat;
    private final String adNetwork;
    private final String instanceId;
    private final String instanceName;
    private final String auctionId;
    private final String country;
    private final String placement;
    private final Double revenue;
    private final String precision;
    private final String segmentName;

    public LevelPlayImpressionData(String mediationAdUnitName, String adFormat, String adNetwork, String instanceId,
                                   String instanceName, String auctionId, String country, String placement,
                                   Double revenue, String precision, String segmentName) {
        this.mediationAdUnitName = mediationAdUnitName;
        this.adFormat = adFormat;
        this.adNetwork = adNetwork;
        this.instanceId = instanceId;
        this.instanceName = instanceName;
        this.auctionId = auctionId;
        this.country = country;
        this.placement = placement;
        this.revenue = revenue;
        this.precision = precision;
        this.segmentName = segmentName;
    }

    public String getMediationAdUnitName() {
        return mediationAdUnitName;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getCountry() {
        return country;
    }

    public String getPlacement() {
        return placement;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getPrecision() {
        return precision;
    }

    public String getSegmentName() {
        return segmentName;
    }

    @Override
    public String toString() {
        return "LevelPlayImpressionData{adUnit=" + mediationAdUnitName + ", adFormat=" + adFormat
                + ", adNetwork=" + adNetwork
                + ", instanceId=" + instanceId + ", instanceName=" + instanceName + ", auctionId=" + auctionId
                + ", country=" + country + ", placement=" + placement + ", revenue=" + revenue
                + ", precision=" + precision + ", segmentName=" + segmentName + "}";
    }
}
