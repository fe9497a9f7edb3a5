/*
 * Stand-in for the Play Billing client's ConsumeResponseListener: hears
 * the answer of BillingClient.consumeAsync.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
