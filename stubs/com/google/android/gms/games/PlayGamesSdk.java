/*
 * Stand-in for the Play Games v2 SDK's set-up call (the Play Games client can't be had here):
 * the clients may be asked for only after it has run.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {

    private static volatile boolean initialized;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        }
    }
}
