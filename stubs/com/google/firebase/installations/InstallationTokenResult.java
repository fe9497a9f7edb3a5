/*
 * Stand-in for Firebase Installations' token result (the Firebase client can't be had here):
 * the auth token FirebaseInstallations made for this installation.
 */
package com.google.firebase.installations;

/**
 * Holds no creation or expiry time, unlike the SDK's token result.
 */
public class InstallationTokenResult {

    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
