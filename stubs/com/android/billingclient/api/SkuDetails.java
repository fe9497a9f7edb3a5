/*
 * Stand-in for the Play Billing client's SkuDetails (legacy product details): a product of the
 * store stand-in's catalogue (BillingStore) with its price.
 */
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    /** The price in the device's locale, e.g. "$1.99". */
    public String getPrice() {
        // Formatted here from the micros and currency code; the library's SkuDetails returns the
        // store's own price string.
        return BillingStore.formatPrice(priceAmountMicros, priceCurrencyCode);
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
