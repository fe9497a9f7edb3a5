/*
 * Stand-in for the Facebook SDK's login result, under the renamed name the code calls (the
 * Facebook client can't be had here). The caller reads nothing from it: the session it reports
 * is AccessToken.c().
 */
package com.facebook.login;

public final class x_2 {

    x_2() {
    }
}
