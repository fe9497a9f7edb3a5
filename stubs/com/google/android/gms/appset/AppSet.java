/*
 * Stand-in for Google Play services' app set id API (the Play services client can't be had here):
 * the entry point that hands out the client.
 */
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
