/*
 * String resource IDs that AppActivity resolves with getString into the notification channel name,
 * the support SDK key and domain, the reachability probe URL and the ad unit IDs.
 */
package com.ralvilor.RoadTrip;

public final class R$string {
    public static int notificationChannelName = 2131951647;

    public static int helpshiftApiKey = 2131951831;
    public static int helpshiftDomain = 2131951830;
    public static int internetReachabilityUrl = 2131951866;
    /**
     * AppActivity.initAds reads each ad unit ID below once, under its own map key.
     */
    public static int bannerAdUnitId = 2131951867;
    public static int brandedAdUnitId = 2131951868;
    public static int interstitialBrandedAdUnitId = 2131951869;
    public static int interstitialRegularAdUnitId = 2131951870;
    public static int regularAdUnitId = 2131951871;
    public static int rewardedBrandedAdUnitId = 2131951872;
    public static int rewardedRegularAdUnitId = 2131951873;
}
