/*
 * Stand-in for the Facebook SDK's exception (the Facebook client can't be had here): what the
 * login stand-in hands to FacebookCallback.onError and the app events stand-in throws when used too early.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
