/*
 * Stand-in for the Play Billing client's BillingResult (the Play Store's billing service can't be
 * had here): the response code and debug message of one answer of the store stand-in.
 */
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    /**
     * Only this package can make results here; the real class also has a public builder.
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
