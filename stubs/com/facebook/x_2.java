/*
 * Stand-in for the Facebook SDK's settings, under the renamed members the code calls (the
 * Facebook client can't be had here): X turns app event logging on or off (off until the app
 * turns it on), j finishes the SDK's initialisation, which the app events logger needs first.
 */
package com.facebook;

import android.util.Log;

public final class x_2 {

    private static final String TAG = "FacebookSdk";

    private static boolean appEventsEnabled;
    private static boolean initialized;

    private x_2() {
    }

    public static synchronized void X(boolean enabled) {
        appEventsEnabled = enabled;
        Log.i(TAG, "app events enabled: " + enabled);
    }

    public static synchronized void j() {
        initialized = true;
        Log.i(TAG, "initialized");
    }

    public static synchronized boolean isAppEventsEnabled() {
        return appEventsEnabled;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
