/*
 * Stand-in for the Play Billing client's SkuDetailsResponseListener: hears
 * the answer of BillingClient.querySkuDetailsAsync (null list on failure).
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
