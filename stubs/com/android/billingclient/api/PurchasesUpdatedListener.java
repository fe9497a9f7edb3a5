/*
 * Stand-in for the Play Billing client's PurchasesUpdatedListener: hears
 * new purchases: the outcome of a launched purchase flow or a purchase the store delivers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
