/*
 * Stand-in for the Facebook SDK's login result (the Facebook client can't be had here). The
 * caller reads nothing from it: the session it reports is AccessToken.getCurrentAccessToken().
 */
package com.facebook.login;

/**
 * Empty here, while the SDK's LoginResult holds the access token and the permissions granted.
 */
public final class LoginResult {

    LoginResult() {
    }
}
