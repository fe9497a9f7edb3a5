/*
 * Stand-in for the Facebook SDK's callback, under the renamed name the code calls (the Facebook
 * client can't be had here): how the login stand-in reports its outcome, exactly once.
 */
package com.facebook;

public interface m_2<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
