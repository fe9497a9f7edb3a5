/*
 * Stand-in for the Play Billing client's BillingClientStateListener: hears the end of
 * BillingClient.startConnection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
