/*
 * Stand-in for the Play Games v2 sign-in answer (the Play Games client can't be had here).
 */
package com.google.android.gms.games;

public class AuthenticationResult {

    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
