/*
 * Stand-in for the Facebook SDK's settings (the Facebook client can't be had here):
 * setAutoInitEnabled turns the SDK's automatic initialisation on or off (off until the app turns
 * it on; while it is off, app events are dropped), fullyInitialize finishes the SDK's
 * initialisation, which the app events logger needs first.
 */
package com.facebook;

import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private static boolean autoInitEnabled;
    private static boolean initialized;

    private FacebookSdk() {
    }

    /**
     * Kept only in this process's memory, while the SDK persists the setting across launches.
     */
    public static synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
        Log.i(TAG, "auto init enabled: " + enabled);
    }

    public static synchronized void fullyInitialize() {
        initialized = true;
        Log.i(TAG, "initialized");
    }

    public static synchronized boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
