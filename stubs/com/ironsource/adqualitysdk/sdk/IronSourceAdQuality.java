/*
 * Stand-in for the ad quality SDK that sits beside the ad mediation SDK (the ad service can't be
 * had here). It keeps and logs the user id it is given.
 */
package com.ironsource.adqualitysdk.sdk;

import android.util.Log;

public class IronSourceAdQuality {

    private static final String TAG = "AdQuality";
    private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

    private String userId;

    private IronSourceAdQuality() {
    }

    public static IronSourceAdQuality getInstance() {
        return INSTANCE;
    }

    public void changeUserId(String userId) {
        this.userId = userId;
        Log.i(TAG, "changeUserId: " + userId);
    }
}
