/*
 * Stand-in for the attribution SDK's consent data (the attribution service can't be had here).
 * Kept by AppsFlyerLib.setConsentData.
 */
package com.appsflyer;

public class AppsFlyerConsent {

    private final boolean isUserSubjectToGDPR;

    private AppsFlyerConsent(boolean isUserSubjectToGDPR) {
        this.isUserSubjectToGDPR = isUserSubjectToGDPR;
    }

    public static AppsFlyerConsent forNonGDPRUser() {
        return new AppsFlyerConsent(false);
    }

    @Override
    public String toString() {
        return "AppsFlyerConsent{isUserSubjectToGDPR=" + isUserSubjectToGDPR + "}";
    }
}
