/*
 * Stand-in for the Play Billing client's ProductDetailsResponseListener: hears
 * the answer of BillingClient.queryProductDetailsAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
