/*
 * Stand-in for the Facebook SDK's access token, under the renamed members the code calls (the
 * Facebook client can't be had here): the session the login stand-in opens for the device's
 * local account. c() is the current token (null when logged out), q() whether it has expired,
 * p() the user id, o() the token string.
 */
package com.facebook;

import android.content.Context;

public final class AccessToken {

    private static AccessToken current;

    private final Context context;
    private final String token;
    private final String userId;
    private final long expiresAtMillis;

    /** context is where the account's data is kept (the application context). */
    public AccessToken(Context context, String token, String userId, long expiresAtMillis) {
        this.context = context.getApplicationContext();
        this.token = token;
        this.userId = userId;
        this.expiresAtMillis = expiresAtMillis;
    }

    public static synchronized AccessToken c() {
        return current;
    }

    /** Opens the session with this token, or ends it with null. */
    public static synchronized void setCurrent(AccessToken token) {
        current = token;
    }

    public boolean q() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    public String p() {
        return userId;
    }

    public String o() {
        return token;
    }

    Context context() {
        return context;
    }
}
