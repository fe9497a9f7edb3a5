/*
 * Stand-in for the attribution SDK's ad revenue record (the attribution service can't be had
 * here). AppsFlyerLib.logAdRevenue keeps and logs it.
 */
package com.appsflyer;

public class AFAdRevenueData {

    final String monetizationNetwork;
    final MediationNetwork mediationNetwork;
    final String currencyIso4217Code;
    final double revenue;

    public AFAdRevenueData(String monetizationNetwork, MediationNetwork mediationNetwork,
                           String currencyIso4217Code, double revenue) {
        this.monetizationNetwork = monetizationNetwork;
        this.mediationNetwork = mediationNetwork;
        this.currencyIso4217Code = currencyIso4217Code;
        this.revenue = revenue;
    }
}
