/*
 * Stand-in for the Facebook SDK's callback (the Facebook client can't be had here): how the login
 * stand-in reports its outcome, exactly once.
 */
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
