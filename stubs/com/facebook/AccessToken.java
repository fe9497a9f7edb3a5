/*
 * Stand-in for the Facebook SDK's access token (the Facebook client can't be had here): the
 * session the login stand-in opens for the device's local account. getCurrentAccessToken() is
 * null when logged out.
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

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Opens the session with this token, or ends it with null. */
    public static synchronized void setCurrent(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    Context context() {
        return context;
    }
}
